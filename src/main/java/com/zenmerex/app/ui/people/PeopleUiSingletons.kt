package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object PeopleUiSingletons {
    
    /**
     * All three fields are empty row contents, so their slots draw nothing.
     */
    internal var `lambda$678452632`: @Composable RowScope.() -> Unit = {}

    
    internal var `lambda$-629123603`: @Composable RowScope.() -> Unit = {}

    
    internal var `lambda$-239619100`: @Composable RowScope.() -> Unit = {}
}
