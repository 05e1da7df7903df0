package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.TextBlock

/**
 * The ColumnScope receiver means this lambda can only be invoked inside a Column-like layout.
 */
internal val checkingComputerText: @Composable ColumnScope.() -> Unit = {
    TextBlock("Проверяю компьютер…")
}

/** Текст на случай, когда ZenmeRex на компьютере слишком старый для проверки. */
internal val oldVersionText: @Composable ColumnScope.() -> Unit = {
    TextBlock(
        "ZenmeRex на компьютере старый — обновите его, и он сможет проверить компьютер.",
    )
}
