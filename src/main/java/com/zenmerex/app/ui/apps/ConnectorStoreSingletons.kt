package com.zenmerex.app.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable
import com.zenmerex.app.ui.common.AppText

/**
 * Object-held, so each icon and label lambda is created once and reused.
 */
internal object ConnectorStoreSingletons {
  internal val clearSearchIcon: @Composable@UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Очистить поиск"
    )
  }

  /**
   * A null description marks this icon as decorative, so accessibility services skip it.
   */
  internal val searchIcon: @Composable@UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null
    )
  }

  internal val allFilterText: @Composable@UiComposable () -> Unit = {
    AppText("Все")
  }

  /**
   * Icon-only, so this description is what screen readers announce.
   */
  internal val serverSiteIcon: @Composable@UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
        contentDescription = "Сайт сервера"
    )
  }
}
