package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable
import com.zenmerex.app.ui.common.AppText

/**
 * Shared lambda instances; RowScope receivers match the content slot of Material3 buttons.
 */
internal object ConnectorServerPageSingletons {
  /**
   * The description lets screen readers announce this icon-only control.
   */
  internal val moreIcon: @Composable@UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.MoreVert,
        contentDescription = "Ещё"
    )
  }

  internal val checkNowText: @Composable@UiComposable () -> Unit = {
    AppText("Проверить сейчас")
  }

  /**
   * Error color sets the destructive removal apart from the neutral labels.
   */
  internal val removeFromComputerText: @Composable@UiComposable () -> Unit = {
    AppText("Удалить с компьютера", color = MaterialTheme.colorScheme.error)
  }

  internal val deleteButtonText: @Composable@UiComposable RowScope.() -> Unit = {
    AppText("Удалить")
  }

  internal val cancelButtonText: @Composable@UiComposable RowScope.() -> Unit = {
    AppText("Отмена")
  }

  internal val browserAddressText: @Composable@UiComposable () -> Unit = {
    AppText("Адрес из браузера")
  }
}
