package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/**
 * @suppress
 */
internal object TextEditorScreenSingletons {
  /**
   * The description is spoken for the back icon, since it has no text label inside this value.
   */
  internal val `lambda$_2053058084`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
  }

  internal val `lambda$_1562371593`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Save, contentDescription = "Сохранить")
  }

  internal val `lambda$1810396501`: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Перезаписать")
  }

  internal val `lambda$887229075`: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Загрузить заново")
  }

  /**
   * This title and the body at 220 describe a save conflict resolved by the "Перезаписать" (205)
   * or "Загрузить заново" (210) actions.
   */
  internal val `lambda$1580950318`: @Composable () -> Unit = {
    AppText(
        text = "Файл изменился на компьютере")
  }

  /**
   * The body warns that reloading from the computer drops the user's unsaved edits.
   */
  internal val `lambda$_1028117043`: @Composable () -> Unit = {
    AppText(
        text = "Пока вы правили, файл поменяли — например, агент. Перезаписать его вашей версией или загрузить то, что сейчас на компьютере (ваши правки пропадут)?")
  }

  internal val `lambda$1795929228`: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Сохранить")
  }

  internal val `lambda$_604704182`: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Отмена")
  }

  internal val `lambda$341479461`: @Composable () -> Unit = {
    AppText(
        text = "Сохранить изменения?")
  }

  internal val `lambda$783330180`: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Не сохранять")
  }
}
