package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.InfoRow

@Suppress("ktlint:standard:function-naming")
internal object AssistantTeamSettingsSingletons {
val purposeExample: @Composable () -> Unit =
  {
      AppText(
    "Например: рабочий чат студии, здесь Маша и Никита; ты следишь " +
      "за задачами и напоминаешь о сроках")
  }

val noConnectionsHint: @Composable ColumnScope.() -> Unit =
  {
    Hint("В клетке группы сторонние подключения пока недоступны.", Modifier.padding(12.dp))
  }

val providerRow: @Composable ColumnScope.() -> Unit =
  {
    InfoRow("Провайдер", "Claude")
  }

val warningIcon: @Composable () -> Unit =
  {
    Icon(Icons.Outlined.WarningAmber, null)
  }

val answerAllTitle: @Composable () -> Unit =
  {
    AppText("Отвечать всем напрямую?")
  }

val turnOnText: @Composable RowScope.() -> Unit =
  {
    AppText("Включить")
  }

val cancelText: @Composable RowScope.() -> Unit =
  {
    AppText("Отмена")
  }
}
