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
  internal val `lambda$56570950`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Закрыть историю"
    )
  }

  internal val `lambda$-41269894`: @Composable RowScope.() -> Unit = {
    AppText(text = "Открыть чат")
  }

  internal val `lambda$207723053`: @Composable () -> Unit = {
    // no-op
  }

  internal val `lambda$2040002439`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Check,
      contentDescription = "Сохранить"
    )
  }

  internal val `lambda$718539256`: @Composable () -> Unit = {
    AppText(text = "Утренняя сводка")
  }

  internal val `lambda$1838519009`: @Composable () -> Unit = {
    AppText(text = "Собери планы на сегодня и непрочитанное — коротко, в личку.")
  }

  /**
   * Cron fields: minute 0, hour 9, days of week 1-5, so this reads as 09:00 Monday to Friday.
   */
  internal val `lambda$-6859280`: @Composable () -> Unit = {
    AppText(text = "0 9 * * 1-5")
  }

  /**
   * The device's default zone is read on every composition, so a changed system zone shows after
   * the next recomposition.
   */
  internal val `lambda$1058000077`: @Composable () -> Unit = {
    AppText(
      text = TimeZone.getDefault().id,
      modifier = Modifier.padding(start = 12.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium
    )
  }

  internal val `lambda$-67735117`: @Composable () -> Unit = {
    AppText(text = "Чат для расписания")
  }

  internal val `lambda$-1780414358`: @Composable () -> Unit = {
    AppText(text = "Поиск")
  }

  internal val `lambda$163281644`: @Composable RowScope.() -> Unit = {
    AppText(text = "Отмена")
  }
}
