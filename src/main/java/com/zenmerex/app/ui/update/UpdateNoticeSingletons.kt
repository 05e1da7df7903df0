package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Button labels kept as single shared values, so every use gets the same lambda instance.
 */
internal object UpdateNoticeSingletons {
    internal val `lambda$-1740806954`: @Composable RowScope.() -> Unit = {
        AppText(text = "Вся история")
    }

    internal val `lambda$753484670`: @Composable RowScope.() -> Unit = {
        AppText(text = "Позже")
    }
}
