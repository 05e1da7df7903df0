package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

/**
 * Capture-free content slots live here as single instances, so callers pass the same reference
 * every composition.
 */
@Suppress("ktlint:standard:function-naming")
internal object AssistantWindowsViewsSingletons {
val outsideCageBody: @Composable () -> Unit =
  {
    AppText("Ассистент сможет запускать команды на компьютере вне клетки. " + "Открывайте, только если доверяете этому месту.")
  }

/**
 * Receiver scope must match the slot type each lambda is passed to.
 */
val openText: @Composable RowScope.() -> Unit =
  {
    AppText("Открыть")
  }

val cancelText: @Composable RowScope.() -> Unit =
  {
    AppText("Отмена")
  }

val sourceRightsBlock: @Composable ColumnScope.() -> Unit =
  {
    TextBlock(
    "Поручение получает права своего источника. Чтобы начать его в существующем проекте, " +
      "источнику нужен доступ на запись к папке проекта.")
  }

val folderPlaceholder: @Composable () -> Unit =
  {
    AppText("~/Documents/отчёты")
  }
}
