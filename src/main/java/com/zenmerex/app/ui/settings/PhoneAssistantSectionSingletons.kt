package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

internal object PhoneAssistantSectionSingletons {
  /**
   * Shown when no requests have come in yet. The padding and onSurfaceVariant colour set it apart
   * from real list rows.
   */
  internal val noRequestsYet: @Composable ColumnScope.() -> Unit = {
    AppText(
        text = "Просьб пока не было",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}
