package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Button labels held once in this object; every use shares the same lambda instance.
 */
internal object UpdateSheetSingletons {
    internal val fullHistoryText: @Composable RowScope.() -> Unit = {
        AppText(text = "Вся история")
    }

    internal val laterText: @Composable RowScope.() -> Unit = {
        AppText(text = "Позже")
    }

    /**
     * Same text as the one above, but a separate value.
     */
    internal val laterTextCopy: @Composable RowScope.() -> Unit = {
        AppText(text = "Позже")
    }
}
