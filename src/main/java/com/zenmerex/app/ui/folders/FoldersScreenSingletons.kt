package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * @suppress
 */
internal object FoldersScreenSingletons {
  /**
   * None of these values capture outer state, so each single instance can be reused by every
   * composition. Icons given a contentDescription, like this one, are announced by screen readers.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.MoreVert, contentDescription = "Ещё")
  }

  internal val refreshText: @Composable () -> Unit = {
    AppText(
        text = "Обновить")
  }

  /**
   * A null contentDescription makes screen readers skip the icon, so only the neighbouring text
   * value ("Обновить") carries the meaning.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = null)
  }

  /**
   * Same wording as the value at 83, but they are separate values, so editing one leaves the other
   * unchanged.
   */
  internal val copyPathText: @Composable () -> Unit = {
    AppText(
        text = "Копировать путь")
  }

  internal val copyPathIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null)
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Повторить")
  }

  internal val newChatInFolderText: @Composable () -> Unit = {
    AppText(
        text = "Новый чат в этой папке")
  }

  internal val newChatInFolderIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.EditNote, contentDescription = null)
  }

  internal val viewText: @Composable () -> Unit = {
    AppText(
        text = "Просмотр")
  }

  internal val viewIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Visibility, contentDescription = null)
  }

  internal val itemCopyPathText: @Composable () -> Unit = {
    AppText(
        text = "Копировать путь")
  }

  internal val itemCopyPathIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null)
  }

  internal val renameText: @Composable () -> Unit = {
    AppText(
        text = "Переименовать")
  }

  internal val renameIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
  }

  /**
   * The label and the icon at 107 both take colorScheme.error, so changing the colour of one
   * without the other splits the delete entry's colour.
   */
  internal val deleteText: @Composable () -> Unit = {
    AppText(
        text = "Удалить",
        color = MaterialTheme.colorScheme.error)
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Delete,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * LazyItemScope receiver means this is list item content, adding an 8.dp vertical gap as its own
   * row.
   */
  internal val topGap: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }

  /**
   * "Создать" is the description for a bare icon with no text beside it inside this value.
   */
  internal val createIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = "Создать")
  }

  internal val newChatHereText: @Composable () -> Unit = {
    AppText(
        text = "Новый чат здесь")
  }

  internal val newChatHereIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.EditNote, contentDescription = null)
  }

  internal val newFolderText: @Composable () -> Unit = {
    AppText(
        text = "Новая папка")
  }

  internal val newFolderIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.CreateNewFolder, contentDescription = null)
  }

  internal val newFileText: @Composable () -> Unit = {
    AppText(
        text = "Новый файл")
  }

  internal val newFileIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.NoteAdd, contentDescription = null)
  }

  internal val confirmDeleteText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Удалить")
  }

  /**
   * The two "Отмена" values at 155 and 160 are kept apart, so each dialog's cancel text can change
   * on its own.
   */
  internal val deleteCancelText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Отмена")
  }

  internal val nameCancelText: @Composable RowScope.() -> Unit = {
    AppText(
        text = "Отмена")
  }

  internal val nameLabel: @Composable () -> Unit = {
    AppText(
        text = "Имя")
  }

  /**
   * With the RowScope receiver the parts lay out left to right: an 18.dp icon, a 6.dp gap, then
   * the label.
   */
  internal val newChatLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.EditNote,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    AppText(
        text = "Новый чат")
  }
}
