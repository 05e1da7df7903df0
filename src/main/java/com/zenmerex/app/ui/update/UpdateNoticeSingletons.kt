package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Button labels kept as single shared values, so every use gets the same lambda instance.
 */
internal object UpdateNoticeSingletons {
    internal val fullHistoryText: @Composable RowScope.() -> Unit = {
        AppText(text = "Вся история")
    }

    internal val laterText: @Composable RowScope.() -> Unit = {
        AppText(text = "Позже")
    }
}
