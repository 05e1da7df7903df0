@file:Suppress("UNUSED", "unused")

package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Every val is created once and reused, so these lambdas keep one identity between recompositions.
 */
internal object AutomationSheetSingletons {
  internal val `lambda$-13274453`: @Composable RowScope.() -> Unit = {
    AppText(text = "Отмена")
  }

  internal val `lambda$-1770901591`: @Composable RowScope.() -> Unit = {
    AppText(text = "Удалить")
  }

  internal val `lambda$-1438029775`: @Composable () -> Unit = {
    AppText(text = "Запуски по расписанию прекратятся. Уже созданные чаты останутся.")
  }
}
