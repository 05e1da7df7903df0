package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

internal object ProfileSetupSingletons {
    
    /**
     * Row content holding only the "Позже" ("Later") label.
     */
    internal var laterText: @Composable RowScope.() -> Unit = {
        AppText("Позже")
    }
}
