package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

internal object PackagesPageSingletons {
  /**
   * The RowScope receiver lets this fill a row-scoped content slot, such as a button's.
   */
  internal val cancelText: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
  }
}
