package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zenmerex.app.core.plans.PlanItem

private fun moveNote(
    actions: NoteActions,
    menuOpen: MutableState<Boolean>,
    noteId: String,
    folder: String,
    title: MutableState<String>,
    draft: NoteDraft,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>,
    item: State<PlanItem?>
) {
    // The menu closes first, so it closes even when no note resolves and nothing is moved.
    menuOpen.value = false
    // Commit runs before the note is resolved, so move receives the note as it stands after
    // saving.
    commit(noteId, folder, actions, title, draft, saved, people, item)
    val current = current(title, draft, noteId, folder, item, saved, people)
    if (current != null) {
        actions.move(current)
    }
}

private fun shareNote(
    actions: NoteActions,
    menuOpen: MutableState<Boolean>,
    title: MutableState<String>,
    draft: NoteDraft,
    noteId: String,
    folder: String,
    item: State<PlanItem?>,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>
) {
    menuOpen.value = false
    // Sharing does not commit. The note goes out as it currently resolves, and nothing is shared
    // when it resolves to null.
    val current = current(title, draft, noteId, folder, item, saved, people)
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
    folder: String,
    item: State<PlanItem?>,
    saved: MutableState<PlanItem?>,
    people: MutableState<List<PeopleFiles.Ref>>,
    removed: MutableState<Boolean>
) {
    menuOpen.value = false
    // The note is resolved before the deleted flag is committed. A null result returns before
    // anything is saved or marked removed.
    val current = current(title, draft, noteId, folder, item, saved, people) ?: return
    // Save the note flagged as deleted before handing it over for removal.
    commit(noteId, folder, actions, title, draft, saved, people, item) { it.copy(deleted = true) }
    // This is set before the callback, so the page already counts the note as removed when
    // actions.removed runs.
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
    folder: String,
    actions: NoteActions,
    item: State<PlanItem?>,
    editing: MutableState<Boolean>
) {
    keep(dirty, title, draft, saved, people, noteId, folder, actions, item)
    editing.value = false
    manager.clearFocus()
    controller?.hide()
}

@Composable
private fun noteToolbar(
    tools: NoteTools,
    draft: NoteDraft,
    manager: FocusManager,
    controller: SoftwareKeyboardController?
) {
    val marks = draft.marks()
    // The callback is remembered per manager and controller, so the toolbar gets the same lambda
    // across recompositions until either one changes.
    val onDone = remember(manager, controller) {
        {
            manager.clearFocus()
            controller?.hide()
        }
    }
    NoteToolbar(tools, marks, onDone)
}
