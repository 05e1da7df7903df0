package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable
import com.zenmerex.app.ui.common.AppText

/**
 * Held once in an object, so every recomposition passes the same lambda instance.
 */
internal object AppsScreenSingletons {
  internal val closeButtonText: @Composable@UiComposable RowScope.() -> Unit = {
    AppText("Закрыть", style = MaterialTheme.typography.titleMedium)
  }
}
