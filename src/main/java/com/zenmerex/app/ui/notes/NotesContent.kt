/*
 * Lays out the notes screen and holds the handlers that its naming, moving and folder-removal
 * dialogs call. NotesContent shows the list page and the open note side by side when wide, or
 * switches between them with an animation keyed on openNote when narrow. It owns a picture state
 * that it passes into the list page and draws over both panes. Each handler first clears the
 * dialog state that drove it, then queues changes through client.plans.saveSoon or updateSoon on
 * the given scope. The move and remove paths also publish an Undo whose action reverses the same
 * items.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.ui.common.Undo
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
internal fun NotesContent(
    wide: Boolean,
    listWidth: Dp,
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    uploading: MutableState<List<String>>,
    notice: MutableState<String?>,
    folder: PlanItem?,
    query: MutableState<String>,
    onBack: () -> Unit,
    expanded: MutableState<Boolean>,
    editing: MutableState<String?>,
    openNote: MutableState<String?>,
    naming: MutableState<Naming?>,
    selecting: MutableState<Boolean>,
    removingFolder: MutableState<PlanItem?>,
    folders: List<Notes.Folder>,
    hasAnything: Boolean,
    loaded: State<Boolean>,
    shelf: Notes.Shelf,
    day: LocalDate,
    folderMap: Map<String, PlanItem>,
    waiting: State<Int>,
    fileActions: NoteFileActions,
    noteActions: NoteActions,
    items: State<Map<String, SealedKvItems.Stored<PlanItem>>>,
    newIn: MutableState<String?>,
) {
    // The picture opened from the list or a note, shown over the whole screen.
    val picture = remember { mutableStateOf<PlanItem?>(null) }
    // In wide mode both panes are composed at once, so Page receives openNote.value, which may be
    // null, and a null back action because the list never leaves the screen.
    if (wide) {
        ListDetail(
            listWidth,
            Modifier.fillMaxSize(),
            { modifier ->
                ListPage(client, scope, picker, folderId, uploading, notice, folder, query, onBack, expanded, editing,
                    openNote, naming, selecting, removingFolder, folders, hasAnything, loaded, shelf, day, folderMap,
                    waiting, picture, modifier)
            },
            { modifier ->
                Page(client, picker, fileActions, folderMap, day, noteActions, folder, items, newIn,
                    openNote.value, modifier, null)
            },
        )
    } else {
        // In narrow mode openNote.value is the animation key, and depthTransition learns from
        // targetState != null whether a note is opening or closing.
        AnimatedContent(
            targetState = openNote.value,
            transitionSpec = { depthTransition(targetState != null) },
            label = "notes",
        ) { id ->
            if (id == null) {
                // With no note open, the list fills the whole screen.
                ListPage(client, scope, picker, folderId, uploading, notice, folder, query, onBack, expanded, editing,
                    openNote, naming, selecting, removingFolder, folders, hasAnything, loaded, shelf, day, folderMap,
                    waiting, picture, Modifier.fillMaxSize())
            } else {
                ClearOfBars {
                    // Page gets the id captured for this content, so while closing it keeps the
                    // closing note's id; its back action sets openNote to null, which brings the
                    // list back.
                    Page(client, picker, fileActions, folderMap, day, noteActions, folder, items, newIn,
                        id, Modifier.fillMaxSize(), { openNote.value = null })
                }
            }
        }
    }
    // Картинка из заметки — поверх всего экрана, с названием её папки.
    picture.value?.let { shown ->
        shown.file?.let { file ->
            PictureViewer(
                client,
                file,
                picker.opened,
                shown.title,
                folderMap[shown.folder ?: ""]?.title ?: "Заметки",
                { picture.value = null },
            )
        }
    }
}

/** Новая папка названа: создаём её и либо переносим туда заметку, либо открываем папку. */
internal fun createFolderNamed(
    client: HappierClient,
    scope: CoroutineScope,
    naming: Naming,
    namingState: MutableState<Naming?>,
    pending: MutableState<PlanItem?>,
    folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>,
    query: MutableState<String>,
    openFolder: MutableState<String?>,
    name: String,
) {
    // The naming dialog is closed before any write is queued.
    notesScreenSetNaming(namingState, null)
    val folder = Notes.newFolder(name)
    client.plans.saveSoon(folder, scope)
    // The cast means callers must pass Naming.NewFolder, or it throws ClassCastException; moving
    // is set when newFolderForMove started the dialog for a note.
    val moving = (naming as Naming.NewFolder).moving
    if (moving != null) {
        // The folder's saveSoon is queued on the same scope before the move's updateSoon.
        notesScreenMoveTo(client, scope, pending, folders, undo, moving, folder.id)
    } else {
        // With no note to move, the search text is emptied and the new folder is opened.
        notesScreenClearText(query, "")
        notesScreenSetSelectedFolder(openFolder, folder.id)
    }
}

internal fun renameFolder(
    client: HappierClient,
    naming: Naming,
    scope: CoroutineScope,
    namingState: MutableState<Naming?>,
    name: String,
) {
    notesScreenSetNaming(namingState, null)
    // Requires Naming.Rename; if the folder item is gone, the update lambda gets null and returns
    // null.
    client.plans.updateSoon((naming as Naming.Rename).folder.id, scope) { item: PlanItem? ->
        item?.copy(title = name)
    }
}

/** Переименование файла: меняется и заголовок заметки, и имя самого файла. */
internal fun renameFile(
    client: HappierClient,
    naming: Naming,
    scope: CoroutineScope,
    namingState: MutableState<Naming?>,
    name: String,
) {
    notesScreenSetNaming(namingState, null)
    client.plans.updateSoon((naming as Naming.File).file.id, scope) { item: PlanItem? ->
        item?.let {
            val file = it.file
            // Both title and file name change, e.g. name "Report" on file "scan.pdf" gives title
            // "Report" and file "Report.pdf"; an item without a file keeps a null file.
            it.copy(title = name, file = file?.copy(name = withExtensionOf(name, file.name)))
        }
    }
}

internal fun removeFolderConfirmed(
    folder: PlanItem,
    all: List<PlanItem>,
    client: HappierClient,
    scope: CoroutineScope,
    openFolder: MutableState<String?>,
    undo: MutableState<Undo?>,
) {
    // Delegates to notesScreenRemoveFolder, which archives the folder and offers undo.
    notesScreenRemoveFolder(all, client, scope, openFolder, undo, folder)
}

internal fun moveToFolder(
    item: PlanItem,
    client: HappierClient,
    scope: CoroutineScope,
    pending: MutableState<PlanItem?>,
    folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>,
    folderId: String?,
) {
    // folderId null moves the item to the root.
    notesScreenMoveTo(client, scope, pending, folders, undo, item, folderId)
}

/** Перенос в ещё не созданную папку: сперва спрашиваем её имя. */
internal fun newFolderForMove(item: PlanItem, pending: MutableState<PlanItem?>, naming: MutableState<Naming?>) {
    // The move picker's pending item is cleared, and the item travels inside Naming.NewFolder to
    // createFolderNamed.
    notesScreenClearPending(pending, null)
    notesScreenSetNaming(naming, Naming.NewFolder(item))
}

/** Новое имя без расширения получает расширение старого имени файла. */
private fun withExtensionOf(name: String, old: String): String {
    // substringAfterLast returns the "" default when old has no dot. For example, "Trip" with old
    // "photo.jpg" gives "Trip.jpg", "Trip.png" stays as typed, and an old name "README" leaves the
    // name unchanged.
    val ext = old.substringAfterLast('.', "")
    if (ext.isEmpty()) return name
    if (name.contains('.')) return name
    return "$name.$ext"
}

// The lifted helpers' state writes.
private fun notesScreenSetNaming(state: MutableState<Naming?>, naming: Naming?) { state.value = naming }

private fun notesScreenClearText(state: MutableState<String>, text: String) { state.value = text }

private fun notesScreenSetSelectedFolder(state: MutableState<String?>, id: String?) { state.value = id }

private fun notesScreenClearPending(state: MutableState<PlanItem?>, item: PlanItem?) { state.value = item }

/** Moves [item] to the folder [to] (null is the root); undo puts it back where it was. */
private fun notesScreenMoveTo(
    client: HappierClient, scope: CoroutineScope, pending: MutableState<PlanItem?>, folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>, item: PlanItem, to: String?,
) {
    // pending is cleared even when the move turns out to be a no-op.
    pending.value = null
    // Moving into the current folder writes nothing and shows no undo.
    if (item.folder == to) return
    client.plans.updateSoon(item.id, scope) { it?.let { Notes.moved(it, to) } }
    // A null target, or an id missing from folders, is labelled as the root "Заметки".
    val where = to?.let { folders[it]?.title }?.let { "в «$it»" } ?: "в «Заметки»"
    // The undo action captures item.folder from the item as passed in, so it restores that folder,
    // with null meaning the root.
    undo.value = Undo("«${item.title}» — $where", "Отменить", {
        client.plans.updateSoon(item.id, scope) { it?.let { Notes.moved(it, item.folder) } }
    })
}

/** Archives the folder and moves its notes to the root; undo puts them back. */
private fun notesScreenRemoveFolder(
    all: List<PlanItem>, client: HappierClient, scope: CoroutineScope, openFolder: MutableState<String?>,
    undo: MutableState<Undo?>, folder: PlanItem,
) {
    // The ids are taken before the move, so undo returns exactly these notes.
    val inside = Notes.outOf(folder.id, all).map { it.id }
    // Each note gets its own queued update to the root, and these are queued before the folder is
    // archived.
    for (id in inside) client.plans.updateSoon(id, scope) { it?.let { Notes.moved(it, null) } }
    client.plans.updateSoon(folder.id, scope) { it?.copy(archived = true) }
    // If the removed folder is open, the screen falls back to the root.
    if (openFolder.value == folder.id) openFolder.value = null
    // Undo first unarchives the folder, then returns only the captured notes still at the root; a
    // note moved elsewhere since then is returned unchanged.
    undo.value = Undo("Папка «${folder.title}» удалена", "Вернуть", {
        client.plans.updateSoon(folder.id, scope) { it?.copy(archived = false) }
        // A note goes back only if it is still at the root.
        for (id in inside) client.plans.updateSoon(id, scope) { n -> n?.let { if (it.folder == null) Notes.moved(it, folder.id) else it } }
    })
}
