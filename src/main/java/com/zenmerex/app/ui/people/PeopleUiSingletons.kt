package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object PeopleUiSingletons {
    
    /**
     * All three fields are empty row contents, so their slots draw nothing.
     */
    internal var emptyRow: @Composable RowScope.() -> Unit = {}

    
    internal var emptyRow2: @Composable RowScope.() -> Unit = {}

    
    internal var emptyRow3: @Composable RowScope.() -> Unit = {}
}
