/*
 * Fixed composable texts for machine pages: a column-scoped status line shown while agents on the
 * computer are checked, and row-scoped button labels.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

internal val agentsCheckText: @Composable ColumnScope.() -> Unit = {
    TextBlock("Проверяем агентов на компьютере…")
}

internal val loginButtonText: @Composable RowScope.() -> Unit = {
    AppText("Войти")
}

internal val readyButtonText: @Composable RowScope.() -> Unit = {
    AppText("Готово")
}

/**
 * Shows the same label as readyButtonText, but the two are separate values, so editing one leaves
 * the other unchanged.
 */
internal val doneButtonText: @Composable RowScope.() -> Unit = {
    AppText("Готово")
}
