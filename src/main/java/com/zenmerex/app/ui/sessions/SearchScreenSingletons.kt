package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * A collection of composable singletons.
 */
@Suppress("ktlint:standard:function-naming")
object SearchScreenSingletons {
  /** Singleton composable lambdas used by the search screen. */
  internal val backIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }

  /**
   * The search icon has no content description, so accessibility services skip it as decorative.
   */
  internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, contentDescription = null) }

  /**
   * Unlike the search icon, this one is labelled so screen readers announce it.
   */
  internal val clearIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Очистить") }

  /**
   * The tint is read from the current MaterialTheme, so the mark follows light and dark color
   * schemes.
   */
  internal val selectedIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Check, contentDescription = "Выбрано", tint = MaterialTheme.colorScheme.primary)
  }

  internal val allAgentsText: @Composable () -> Unit = { AppText("Все агенты") }

  internal val searchDeeperMenuText: @Composable () -> Unit = { AppText("Искать глубже — старые сообщения") }

  internal val archiveText: @Composable () -> Unit = { AppText("Архив") }

  /**
   * The RowScope receiver means this lambda only fits a slot that takes Row content, such as a
   * button body.
   */
  internal val searchDeeperText: @Composable RowScope.() -> Unit = { AppText("Искать глубже") }

  internal val searchDeeperOldText: @Composable RowScope.() -> Unit = { AppText("Искать глубже — по старым сообщениям всех чатов") }

  // Loading indicator row shown while a deeper search is running
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      contentAlignment = Alignment.Center,
    ) {
      // The indicator is fixed at 20dp with a 2dp stroke so it stays small and centered in the
      // full-width row.
      CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }
  }
}
