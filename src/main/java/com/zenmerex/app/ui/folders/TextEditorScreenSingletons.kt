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
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
  }

  internal val saveIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Save, contentDescription = "Сохранить")
  }

  internal val overwriteText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Перезаписать")
  }

  internal val reloadText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Загрузить заново")
  }

  /**
   * This title and the body at 220 describe a save conflict resolved by the "Перезаписать" (205)
   * or "Загрузить заново" (210) actions.
   */
  internal val changedOnComputerTitle: @Composable () -> Unit = {
    AppText(
        text = "Файл изменился на компьютере")
  }

  /**
   * The body warns that reloading from the computer drops the user's unsaved edits.
   */
  internal val changedOnComputerBody: @Composable () -> Unit = {
    AppText(
        text = "Пока вы правили, файл поменяли — например, агент. Перезаписать его вашей версией или загрузить то, что сейчас на компьютере (ваши правки пропадут)?")
  }

  internal val saveText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Сохранить")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Отмена")
  }

  internal val saveChangesTitle: @Composable () -> Unit = {
    AppText(
        text = "Сохранить изменения?")
  }

  internal val dontSaveText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Не сохранять")
  }
}
