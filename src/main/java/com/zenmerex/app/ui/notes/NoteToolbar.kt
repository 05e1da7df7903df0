/*
 * Builds the Compose action area of a note page's top bar and the note formatting toolbar.
 * BarActions draws an overflow menu and an edit/done pill. Each menu entry goes to a private
 * handler that first closes the menu through the shared menuOpen state. The handler then builds
 * the current item from title, draft, saved and people via currentItem and passes it to
 * NoteActions. Move and delete write the note with commit before acting, while share sends it as
 * built. The done pill runs closeEditor, which saves through keep before leaving edit mode and
 * dismissing focus and keyboard.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.people.PeopleFiles
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.PillButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zenmerex.app.core.plans.PlanItem

/**
 * Closes the menu, saves, then moves. The item is built only after commit runs, so it is read from
 * whatever state commit leaves in title, saved and people. A null item skips the move silently.
 */
private fun moveNote(
    actions: NoteActions,
    menuOpen: MutableState<Boolean>,
    noteId: String,
    folder: String?,
    title: MutableState<String>,
    draft: NoteDraft,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>,
    item: State<PlanItem?>
) {
    menuOpen.value = false
    commit(noteId, folder, actions, title, draft, saved, people, item)
    val current = currentItem(title, draft, noteId, folder, item, saved, people)
    if (current != null) {
        actions.move(current)
    }
}

/**
 * Unlike moveNote, nothing is committed first, so the shared item comes straight from the current
 * title and draft without being written. Nothing is shared when currentItem yields null.
 */
private fun shareNote(
    actions: NoteActions,
    menuOpen: MutableState<Boolean>,
    title: MutableState<String>,
    draft: NoteDraft,
    noteId: String,
    folder: String?,
    item: State<PlanItem?>,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>
) {
    menuOpen.value = false
    val current = currentItem(title, draft, noteId, folder, item, saved, people)
    if (current != null) {
        actions.share(current)
    }
}

private fun removeNote(
    actions: NoteActions,
    menuOpen: MutableState<Boolean>,
    title: MutableState<String>,
    draft: NoteDraft,
    noteId: String,
    folder: String?,
    item: State<PlanItem?>,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>,
    removed: MutableState<Boolean>
) {
    menuOpen.value = false
    // Returning on a null item skips both the archiving save and the removed flag. The item is
    // captured before commit, so actions.removed receives the value built here, not the copy made
    // in the transform.
    val current = currentItem(title, draft, noteId, folder, item, saved, people) ?: return
    // Save the note flagged as deleted before handing it over for removal.
    commit(noteId, folder, actions, title, draft, saved, people, item) { it.copy(archived = true) }
    // The flag is set before the callback, so it is already true by the time actions.removed runs.
    removed.value = true
    actions.removed(current)
}

private fun closeEditor(
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    dirty: MutableState<Boolean>,
    title: MutableState<String>,
    draft: NoteDraft,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>,
    noteId: String,
    folder: String?,
    actions: NoteActions,
    item: State<PlanItem?>,
    editing: MutableState<Boolean>
) {
    // keep runs first, before focus is dropped, and only then does edit mode end. Focus is cleared
    // and the keyboard hidden last, and hiding is skipped when no controller is available.
    keep(dirty, title, draft, saved, people, noteId, folder, actions, item)
    editing.value = false
    manager.clearFocus()
    controller?.hide()
}

@Composable
internal fun noteToolbar(
    tools: NoteTools,
    draft: NoteDraft,
    manager: FocusManager,
    controller: SoftwareKeyboardController?
) {
    // The marks are read from the draft on every recomposition of noteToolbar and handed down
    // unchanged.
    val marks = draft.marks()
    // Keyed on manager and controller, the done callback stays the same instance across
    // recompositions until either of them changes. The trailing Unit makes the lambda return Unit
    // rather than the nullable result of the safe call.
    val onDone = remember(manager, controller) {
        {
            manager.clearFocus()
            controller?.hide()
            Unit
        }
    }
    NoteToolbar(tools, marks, onDone)
}

/** Trailing actions of the note page bar: the overflow menu (move, share, make a task, delete) and the edit/done button. */
@Composable
internal fun RowScope.BarActions(
    title: MutableState<String>,
    id: String,
    folder: String?,
    item: State<PlanItem?>,
    actions: NoteActions,
    editing: MutableState<Boolean>,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    draft: NoteDraft,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>,
    menuOpen: MutableState<Boolean>,
    dayPicker: MutableState<Boolean>,
    removed: MutableState<Boolean>,
) {
    // Until there is a title or text there is no note to act on, so the menu stays closed.
    val current = currentItem(title, draft, id, folder, item, saved, people)
    Box {
        CircleButton(Icons.Outlined.MoreVert, "Действия с заметкой", onClick = { menuOpen.value = true }, enabled = current != null)
        // Visibility depends only on menuOpen. Every item handler resets it to false, and so does
        // a dismiss request.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            DropdownMenuItem(
                text = { Text("Перенести в…") },
                leadingIcon = { Icon(Icons.Outlined.DriveFileMove, null) },
                onClick = { moveNote(actions, menuOpen, id, folder, title, draft, saved, people, item) },
            )
            DropdownMenuItem(
                text = { Text("Поделиться") },
                leadingIcon = { Icon(Icons.Outlined.Share, null) },
                onClick = { shareNote(actions, menuOpen, title, draft, id, folder, item, saved, people) },
            )
            // Making a task does not save or build an item here. It only closes the menu and
            // raises dayPicker.
            DropdownMenuItem(
                text = { Text("Сделать делом") },
                leadingIcon = { Icon(Icons.Outlined.EventAvailable, null) },
                onClick = { menuOpen.value = false; dayPicker.value = true },
            )
            DropdownMenuItem(
                text = { Text("Удалить") },
                leadingIcon = { Icon(Icons.Outlined.Delete, null) },
                onClick = { removeNote(actions, menuOpen, title, draft, id, folder, item, saved, people, removed) },
            )
        }
    }
    // editing picks the pill. Done saves and exits through closeEditor, while Edit only sets the
    // flag without saving. Both pills share the same 40 dp minimum height and small size.
    if (editing.value) {
        PillButton(
            "Готово",
            onClick = { closeEditor(manager, controller, removed, title, draft, saved, people, id, folder, actions, item, editing) },
            modifier = Modifier.heightIn(min = 40.dp),
            size = ButtonSize.Small,
            icon = Icons.Outlined.Check,
        )
    } else {
        PillButton(
            "Править",
            onClick = { editing.value = true },
            modifier = Modifier.heightIn(min = 40.dp),
            size = ButtonSize.Small,
            icon = Icons.Outlined.Edit,
        )
    }
}
