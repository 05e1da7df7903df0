/*
 * Holds fixed composable slots with the Russian wording for linking a computer: button contents, a
 * title, a warning and a link hint. Being object vals, each lambda is created once, so callers
 * reuse one instance across recompositions.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/**
 * Button contents take a RowScope receiver to match button content slots. Titles and texts take no
 * receiver.
 */
internal object LinkComputerAndroidSingletons {

  internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
    AppText(text = "Подключить")
  }

  internal val confirmTitle: @Composable () -> Unit = {
    AppText(text = "Подключить компьютер?")
  }

  internal val allowCameraButtonContent: @Composable RowScope.() -> Unit = {
    AppText(text = "Разрешить камеру")
  }

  internal val doneButtonContent: @Composable RowScope.() -> Unit = {
    AppText(text = "Готово")
  }

  internal val linkHint: @Composable () -> Unit = {
    AppText(text = "Ссылка happier://terminal?…")
  }

  /**
   * The warning states that the linked computer sees every chat and computer of the account.
   */
  internal val confirmText: @Composable () -> Unit = {
    AppText(text = "Компьютер войдёт в ваш аккаунт и увидит все чаты и компьютеры. Подтверждайте только свой компьютер.")
  }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    AppText(text = "Отмена")
  }
}
