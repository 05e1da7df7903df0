package com.zenmerex.app.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

/**
 * One shared instance; the description names the action for screen readers.
 */
internal object ConnectorsScreenSingletons {
  internal val addServerIcon: @Composable@UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "Добавить сервер"
    )
  }
}
