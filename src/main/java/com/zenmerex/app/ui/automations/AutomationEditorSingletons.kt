@file:Suppress("UNUSED", "unused")

package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import java.util.TimeZone

/**
 * Each val is built once when the object loads, so every caller shares one lambda instance and
 * Compose sees an unchanged parameter across recompositions.
 */
internal object AutomationEditorSingletons {
  internal val closeHistoryIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Закрыть историю"
    )
  }

  internal val openChatText: @Composable RowScope.() -> Unit = {
    AppText(text = "Открыть чат")
  }

  internal val noContent: @Composable () -> Unit = {
    // no-op
  }

  internal val saveIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Check,
      contentDescription = "Сохранить"
    )
  }

  internal val titlePlaceholder: @Composable () -> Unit = {
    AppText(text = "Утренняя сводка")
  }

  internal val promptPlaceholder: @Composable () -> Unit = {
    AppText(text = "Собери планы на сегодня и непрочитанное — коротко, в личку.")
  }

  /**
   * Cron fields: minute 0, hour 9, days of week 1-5, so this reads as 09:00 Monday to Friday.
   */
  internal val cronPlaceholder: @Composable () -> Unit = {
    AppText(text = "0 9 * * 1-5")
  }

  /**
   * The device's default zone is read on every composition, so a changed system zone shows after
   * the next recomposition.
   */
  internal val timeZoneText: @Composable () -> Unit = {
    AppText(
      text = TimeZone.getDefault().id,
      modifier = Modifier.padding(start = 12.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium
    )
  }

  internal val scheduleChatLabel: @Composable () -> Unit = {
    AppText(text = "Чат для расписания")
  }

  internal val searchLabel: @Composable () -> Unit = {
    AppText(text = "Поиск")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    AppText(text = "Отмена")
  }
}
