@file:Suppress("UNUSED", "unused")

package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Every val is created once and reused, so these lambdas keep one identity between recompositions.
 */
internal object AutomationSheetSingletons {
  internal val cancelText: @Composable RowScope.() -> Unit = {
    AppText(text = "Отмена")
  }

  internal val deleteText: @Composable RowScope.() -> Unit = {
    AppText(text = "Удалить")
  }

  internal val deleteBody: @Composable () -> Unit = {
    AppText(text = "Запуски по расписанию прекратятся. Уже созданные чаты останутся.")
  }
}
