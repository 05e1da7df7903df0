package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

internal object PremiumAdminPageSingletons {
  /**
   * The loading and empty states both use TextBlock inside a ColumnScope slot.
   */
  internal val `lambda$1052788156`: @Composable ColumnScope.() -> Unit = {
    TextBlock("Загружаю…")
  }

  internal val `lambda$-451423373`: @Composable ColumnScope.() -> Unit = {
    TextBlock("Пока никого")
  }

  /**
   * Unlike the column blocks above, this one takes no receiver scope.
   */
  internal val `lambda$1094663539`: @Composable () -> Unit = {
    AppText("Слова на значке")
  }

  internal val `lambda$1867705490`: @Composable () -> Unit = {
    AppText("Например, «тестер»")
  }
}
