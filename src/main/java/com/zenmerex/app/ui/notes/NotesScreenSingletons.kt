package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GroupTitle
import com.zenmerex.app.ui.common.Hint

/**
 * Every value here captures no state, so each is one instance shared by every caller of this
 * object.
 */
object NotesScreenSingletons {
    /**
     * Fixed 8 dp vertical gap, placed as its own list item.
     */
    internal val topGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = androidx.compose.ui.Modifier.height(8 . dp))
    }
    /**
     * A null contentDescription makes accessibility services skip the icon, so any spoken label
     * has to come from the element that shows it.
     */
    internal val newNoteIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.NoteAdd, contentDescription = null)
    }
    internal val loadingHint: @Composable LazyItemScope.() -> Unit = {
        Hint("Загружаю заметки…", modifier = androidx.compose.ui.Modifier.padding(horizontal = 6 . dp, vertical = 12 . dp))
    }
    internal val otherTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle(title = "Остальные", modifier = androidx.compose.ui.Modifier.padding(top = 14 . dp, bottom = 6 . dp))
    }
    internal val newFolderText: @Composable () -> Unit = {
        AppText("Новая папка")
    }
    /**
     * The folder header has a 6 dp top gap, while the other two group headers use 14 dp.
     */
    internal val foldersTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle(title = "Папки", modifier = androidx.compose.ui.Modifier.padding(top = 6 . dp, bottom = 6 . dp))
    }
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }
    /**
     * The bottom gap is 2 dp here, against 6 dp under the other group headers.
     */
    internal val pinnedTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle(title = "Закреплённые", modifier = androidx.compose.ui.Modifier.padding(top = 14 . dp, bottom = 2 . dp))
    }
    /**
     * Tinted with the theme's error color, the same color the delete-folder label uses.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
    internal val renameIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
    }
    internal val newNoteText: @Composable () -> Unit = {
        AppText("Новая заметка")
    }
    internal val renameText: @Composable () -> Unit = {
        AppText("Переименовать")
    }
    internal val addFileText: @Composable () -> Unit = {
        AppText("Положить файл")
    }
    internal val addFileIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.UploadFile, contentDescription = null)
    }
    internal val newFolderIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CreateNewFolder, contentDescription = null)
    }
    internal val deleteFolderText: @Composable () -> Unit = {
        AppText("Удалить папку", color = MaterialTheme.colorScheme.error)
    }
}
