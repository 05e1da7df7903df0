package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

/**
 * Each lambda is created once, when this object is first accessed, and the same instance is reused
 * on every recomposition.
 */
internal object InvitesPageSingletons {

  internal val recipientLabel: @Composable () -> Unit = {
    AppText(text = "Для кого — необязательно")
  }

  /**
   * The ColumnScope receiver means these lambdas can only be called as content of a column-scoped
   * slot.
   */
  internal val loadingContent: @Composable ColumnScope.() -> Unit = {
    TextBlock(text = "Загружаю…")
  }

  internal val emptyContent: @Composable ColumnScope.() -> Unit = {
    TextBlock(text = "Пока ни одного")
  }

  /**
   * The icon has no content description because the text after it already labels the button. The
   * two leading spaces separate that text from the 18 dp icon.
   */
  internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Share,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    AppText(text = "  Отправить")
  }
}
