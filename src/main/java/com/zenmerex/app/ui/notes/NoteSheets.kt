/*
 * Three bottom sheets for the notes screen, each built on AdaptiveSheet: a single-field name
 * entry, a picker for where a note goes, and a chooser of picture source. Each sheet takes its
 * data as parameters and reports choices only through callbacks. The only state held here is the
 * typed name in NameSheet, and rememberSaveable keeps it across recreation. NameSheet hands onDone
 * the text after Notes.folderName. MoveSheet leaves closing to the caller, while
 * PictureSourceSheet calls onDismiss itself before each action.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.PillButton

/** Ввод названия (папки): ошибка из [check] не показывается, пока поле пустое. */
@Composable
fun NameSheet(
    title: String,
    action: String,
    initial: String,
    check: (String) -> String?,
    placeholder: String = "Название папки",
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(initial) }
    // The error is suppressed only while the text equals an empty initial value. For example, if
    // initial is "" and the user types "A" and then deletes it, the error is still null. When
    // initial is non-empty, check runs on the untouched text right away.
    val error = check(name).takeUnless { name == initial && initial.isEmpty() }
    val focus = remember { FocusRequester() }
    // requestFocus can throw if the requester is not yet attached to the field. runCatching
    // ignores that failure, so the sheet just opens without focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Validity ignores the suppression above. An empty initial name that check rejects shows no
    // error text but still disables the button and the Done key.
    val valid = check(name) == null
    AdaptiveSheet(onDismiss, name != initial) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(title, style = MaterialTheme.typography.titleLarge)
            AppTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = { AppText(placeholder) },
                supportingText = if (error != null && name.isNotEmpty()) { { AppText(error) } } else null,
                isError = error != null && name.isNotEmpty(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (valid) onDone(Notes.folderName(name)) }),
                singleLine = true,
            )
            PillButton(action, onClick = { onDone(Notes.folderName(name)) },
                modifier = Modifier.fillMaxWidth(), enabled = valid)
        }
    }
}

/** Выбор куда перенести заметку: «Без папки» / существующие / «Новая папка». */
@Composable
fun MoveSheet(
    item: PlanItem,
    folders: List<Notes.Folder>,
    onDismiss: () -> Unit,
    onMove: (String?) -> Unit,
    onNewFolder: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            AppText("Переместить «${item.title}»",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Group {
                // This row counts as selected whenever item.folder matches no listed folder id.
                // That covers both a null folder and an id missing from folders. onMove(null)
                // means moving to the root.
                ChoiceRow("Без папки", "В корне «Заметок»", selected = folders.none { it.id == item.folder },
                    icon = Icons.AutoMirrored.Outlined.StickyNote2, hue = Hue.Grey, onClick = { onMove(null) })
                folders.forEach {
                    // Each row sends its own folder id. A row is shown as selected when its id
                    // equals the note's current folder.
                    ChoiceRow(it.name, selected = it.id == item.folder,
                        icon = Icons.Outlined.Folder, hue = Hue.Blue, onClick = { onMove(it.id) })
                }
                // This row is never marked selected. onNewFolder is passed straight through, so
                // this sheet stays open unless the caller closes it.
                ChoiceRow("Новая папка", selected = false,
                    icon = Icons.Outlined.CreateNewFolder, hue = Hue.Violet, chevron = true, onClick = onNewFolder)
            }
            Hint("Нажатие сразу переносит. «Отменить» — в плашке внизу.",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp))
        }
    }
}

/** Источник картинки для заметки. Выбор закрывает лист и вызывает действие
 *  (галерея/камера/файл). */
@Composable
fun PictureSourceSheet(
    hasCamera: Boolean,
    onDismiss: () -> Unit,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onFile: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            AppText("Картинка в заметку", modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleLarge)
            Group {
                // onDismiss runs before the action, so the sheet is closed before the gallery,
                // camera or file flow starts.
                ItemRow("Галерея", icon = Icons.Outlined.PhotoLibrary, hue = Hue.Blue, onClick = { onDismiss(); onGallery() })
                // Without a camera this row is left out entirely, leaving only the gallery and
                // file rows.
                if (hasCamera) ItemRow("Камера", icon = Icons.Outlined.CameraAlt, hue = Hue.Orange, onClick = { onDismiss(); onCamera() })
                ItemRow("Файл", icon = Icons.Outlined.FolderOpen, hue = Hue.Amber, onClick = { onDismiss(); onFile() })
            }
        }
    }
}
