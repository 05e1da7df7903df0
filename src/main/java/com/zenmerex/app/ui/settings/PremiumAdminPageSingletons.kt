package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

internal object PremiumAdminPageSingletons {
  /**
   * The loading and empty states both use TextBlock inside a ColumnScope slot.
   */
  internal val loadingBlock: @Composable ColumnScope.() -> Unit = {
    TextBlock("Загружаю…")
  }

  internal val nobodyYetBlock: @Composable ColumnScope.() -> Unit = {
    TextBlock("Пока никого")
  }

  /**
   * Unlike the column blocks above, this one takes no receiver scope.
   */
  internal val badgeWordsLabel: @Composable () -> Unit = {
    AppText("Слова на значке")
  }

  internal val badgeWordsPlaceholder: @Composable () -> Unit = {
    AppText("Например, «тестер»")
  }
}
