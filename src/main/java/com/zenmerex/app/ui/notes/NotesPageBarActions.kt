/*
 * Shows the add button in a row and, only while currentFolder is non-null, a folder-actions
 * button. Every button just sets its own MutableState flag to true, and the paired DropdownMenu
 * reads that flag and sets it back to false on dismiss. All state is hoisted: the caller owns each
 * flag and dialog state, and this code hands them on to the menu-item handlers.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.people.PeoplePicker

// Page-bar actions: the add button with its menu and, when a folder is open,
// the folder action button with its menu.
@Composable
internal fun RowScope.NotesPageBarActions(
    currentFolder: PlanItem?,
    addMenuExpanded: MutableState<Boolean>,
    newNoteDialog: MutableState<String?>,
    newFolderDialog: MutableState<String?>,
    newFileDialog: MutableState<String?>,
    picker: PeoplePicker,
    renameDialog: MutableState<Naming?>,
    itemActionsExpanded: MutableState<Boolean>,
    commentDialog: MutableState<PlanItem?>,
) {
    // Box groups the button with its menu so the two are laid out together.
    Box {
        CircleButton(
            Icons.Outlined.Add,
            "Новая заметка, папка или файл",
            onClick = { addMenuExpanded.value = true },
        )
        // Reading addMenuExpanded.value here makes the menu recompose whenever the flag changes.
        DropdownMenu(
            expanded = addMenuExpanded.value,
            onDismissRequest = { addMenuExpanded.value = false },
        ) {
            // The add-menu items get the current folder, which is null at the top level, and the
            // add-menu flag as well as the dialog states.
            dropdownItems(
                newNoteDialog,
                newFolderDialog,
                newFileDialog,
                currentFolder,
                picker,
                addMenuExpanded,
                renameDialog,
            )
        }
    }
    // Smart cast makes currentFolder non-null inside this block, and with no folder open nothing
    // below is composed.
    if (currentFolder != null) {
        Box {
            CircleButton(
                Icons.Outlined.MoreVert,
                "Действия с папкой",
                onClick = { itemActionsExpanded.value = true },
            )
            // A separate flag, itemActionsExpanded, lets this menu open and close apart from the
            // add menu.
            DropdownMenu(
                expanded = itemActionsExpanded.value,
                onDismissRequest = { itemActionsExpanded.value = false },
            ) {
                // renameAction receives the same renameDialog state that the add-menu items get.
                DropdownMenuItem(
                    text = { Text("Переименовать") },
                    onClick = { renameAction(currentFolder, itemActionsExpanded, renameDialog) },
                    leadingIcon = {
                        Icon(Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
                    },
                )
                // selectAction receives the folder together with commentDialog, which holds a
                // PlanItem?.
                DropdownMenuItem(
                    text = { Text("Комментировать") },
                    onClick = { selectAction(currentFolder, itemActionsExpanded, commentDialog) },
                    leadingIcon = { Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null) },
                )
            }
        }
    }
}
