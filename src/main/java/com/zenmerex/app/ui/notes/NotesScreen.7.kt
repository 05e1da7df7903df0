package com.zenmerex.app.ui.notes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.ListDetail
import com.zenmerex.app.ui.common.depthTransition
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Содержимое экрана заметок: на широком экране список и страница рядом, на узком — по очереди. */
@Composable
private fun NotesContent(
    wide: Boolean,
    listWidth: Dp,
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    query: MutableState<String>,
    naming: MutableState<Naming?>,
    pending: MutableState<PlanItem?>,
    focus: PlanItem?,
    undo: MutableState<Undo?>,
    onOpenToday: () -> Unit,
    openFolder: MutableState<String>,
    editing: MutableState<Boolean>,
    openNote: MutableState<String?>,
    showDone: MutableState<Boolean>,
    expanded: MutableState<Set<String>>,
    scrollTo: MutableState<String?>,
    all: List<PlanItem>,
    loading: Boolean,
    items: State<List<PlanItem>>,
    shelf: Notes.Shelf,
    day: LocalDate,
    folders: Map<String, PlanItem>,
    counts: State<Map<String, Int>>,
    fileActions: NoteFileActions,
    noteActions: NoteActions,
    openedItem: State<PlanItem?>,
    picture: MutableState<PlanItem?>,
) {
    if (wide) {
        // The list stays visible, so the page gets no back callback.
        ListDetail(
            listWidth,
            Modifier.fillMaxSize(),
            { modifier ->
                notesScreenListPage(client, scope, picker, query, naming, pending, focus, undo, onOpenToday,
                    openFolder, editing, openNote, showDone, expanded, scrollTo, all, loading, items, shelf, day,
                    folders, counts, picture, modifier)
            },
            { modifier ->
                notesScreenPage(client, picker, fileActions, folders, day, noteActions, focus, openedItem, editing,
                    notesScreenFolderTitle(openNote), modifier, null)
            },
        )
    } else {
        // The narrow layout shows one pane at a time. The transition goes deeper when a note is
        // opened (the target is non-null) and back out when it closes.
        AnimatedContent(
            targetState = notesScreenFolderTitle(openNote),
            transitionSpec = { depthTransition(targetState != null) },
            label = "notes",
        ) { id ->
            if (id == null) {
                notesScreenListPage(client, scope, picker, query, naming, pending, focus, undo, onOpenToday,
                    openFolder, editing, openNote, showDone, expanded, scrollTo, all, loading, items, shelf, day,
                    folders, counts, picture, Modifier.fillMaxSize())
            } else {
                ClearOfBars {
                    // Back clears openNote, which returns the content to the list.
                    notesScreenPage(client, picker, fileActions, folders, day, noteActions, focus, openedItem,
                        editing, id, Modifier.fillMaxSize(), { openNote.value = null })
                }
            }
        }
    }
    // Картинка из заметки — поверх всего экрана, с названием её папки.
    notesScreenSelectedItem(picture)?.let { shown ->
        shown.file?.let { file ->
            PictureViewer(
                client,
                file,
                picker.opened,
                shown.title,
                folders[shown.folder ?: ""]?.title ?: "Заметки",
                { notesScreenSetPictureItem(picture, null) },
            )
        }
    }
}

/** Новая папка названа: создаём её и либо переносим туда заметку, либо открываем папку. */
private fun createFolderNamed(
    client: HappierClient,
    scope: CoroutineScope,
    naming: Naming,
    namingState: MutableState<Naming?>,
    pending: MutableState<PlanItem?>,
    folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>,
    query: MutableState<String>,
    openFolder: MutableState<String>,
    name: String,
) {
    // The state is cleared before saving. The naming argument keeps what is needed below.
    notesScreenSetNaming(namingState, null)
    val folder = Notes.newFolder(name)
    // The folder is queued for saving before anything is moved into its id.
    client.plans.saveSoon(folder, scope)
    // Precondition: naming must be Naming.NewFolder, or the cast throws. The passed value still
    // holds the moving item after the state was cleared.
    val moving = (naming as Naming.NewFolder).moving
    if (moving != null) {
        notesScreenMoveTo(client, scope, pending, folders, undo, moving, folder.id)
    } else {
        notesScreenClearText(query, "")
        notesScreenSetSelectedFolder(openFolder, folder.id)
    }
}

private fun renameFolder(
    client: HappierClient,
    naming: Naming,
    scope: CoroutineScope,
    namingState: MutableState<Naming?>,
    name: String,
) {
    notesScreenSetNaming(namingState, null)
    // Precondition: naming must be Naming.Rename. A null item stays null.
    client.plans.updateSoon((naming as Naming.Rename).folder.id, scope) { item: PlanItem? ->
        item?.copy(title = name)
    }
}

/** Переименование файла: меняется и заголовок заметки, и имя самого файла. */
private fun renameFile(
    client: HappierClient,
    naming: Naming,
    scope: CoroutineScope,
    namingState: MutableState<Naming?>,
    name: String,
) {
    notesScreenSetNaming(namingState, null)
    // Precondition: naming must be Naming.File.
    client.plans.updateSoon((naming as Naming.File).file.id, scope) { item: PlanItem? ->
        item?.let {
            val file = it.file
            // With no file attached, only the title changes. Otherwise the file name follows the
            // new title and keeps the old extension.
            it.copy(title = name, file = file?.copy(name = withExtensionOf(name, file.name)))
        }
    }
}

private fun removeFolderConfirmed(
    folder: PlanItem,
    all: List<PlanItem>,
    client: HappierClient,
    scope: CoroutineScope,
    openFolder: MutableState<String>,
    undo: MutableState<Undo?>,
) {
    notesScreenRemoveFolder(all, client, scope, openFolder, undo, folder)
}

private fun moveToFolder(
    item: PlanItem,
    client: HappierClient,
    scope: CoroutineScope,
    pending: MutableState<PlanItem?>,
    folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>,
    folderId: String,
) {
    notesScreenMoveTo(client, scope, pending, folders, undo, item, folderId)
}

/** Перенос в ещё не созданную папку: сперва спрашиваем её имя. */
private fun newFolderForMove(item: PlanItem, pending: MutableState<PlanItem?>, naming: MutableState<Naming?>) {
    // The item leaves pending and travels inside Naming.NewFolder. createFolderNamed reads it back
    // as moving.
    notesScreenClearPending(pending, null)
    notesScreenSetNaming(naming, Naming.NewFolder(item))
}

/** Новое имя без расширения получает расширение старого имени файла. */
private fun withExtensionOf(name: String, old: String): String {
    // Examples: old "plan.pdf" and name "budget" give "budget.pdf". A name with any dot, such as
    // "budget.txt", is kept as typed. An old name with no dot, or ending in a dot, gives an empty
    // extension, so the name is kept.
    val ext = old.substringAfterLast('.', "")
    if (ext.isEmpty()) return name
    if (name.contains('.')) return name
    return "$name.$ext"
}
