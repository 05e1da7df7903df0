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
  internal val `lambda$358812534`: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }

  /**
   * The search icon has no content description, so accessibility services skip it as decorative.
   */
  internal val `lambda$1950246682`: @Composable () -> Unit = { Icon(Icons.Outlined.Search, contentDescription = null) }

  /**
   * Unlike the search icon, this one is labelled so screen readers announce it.
   */
  internal val `lambda$286147191`: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Очистить") }

  /**
   * The tint is read from the current MaterialTheme, so the mark follows light and dark color
   * schemes.
   */
  internal val `lambda$-18488941`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Check, contentDescription = "Выбрано", tint = MaterialTheme.colorScheme.primary)
  }

  internal val `lambda$-1400282152`: @Composable () -> Unit = { AppText("Все агенты") }

  internal val `lambda$-1158934221`: @Composable () -> Unit = { AppText("Искать глубже — старые сообщения") }

  internal val `lambda$-1986235268`: @Composable () -> Unit = { AppText("Архив") }

  /**
   * The RowScope receiver means this lambda only fits a slot that takes Row content, such as a
   * button body.
   */
  internal val `lambda$708705347`: @Composable RowScope.() -> Unit = { AppText("Искать глубже") }

  internal val `lambda$-1413870876`: @Composable RowScope.() -> Unit = { AppText("Искать глубже — по старым сообщениям всех чатов") }

  // Loading indicator row shown while a deeper search is running
  internal val `lambda$-1092351766`: @Composable LazyItemScope.() -> Unit = {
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
