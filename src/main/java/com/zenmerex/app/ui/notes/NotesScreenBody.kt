/*
 * Builds the notes screen: it reads the plan items, loaded flag and waiting state from the client
 * as Compose state, derives the note list, folder map, folder list and filtered shelf from them,
 * and passes all of it to NotesContent. The search text, open folder, open note and edited note
 * are kept with rememberSaveable, while sheets, undo and notices are kept only with remember. The
 * callbacks are grouped into NoteActions and NoteFileActions, and the private helpers below turn
 * each user step into a plan update plus an Undo built with undoTo from the item as it was before.
 * Name, confirm and move sheets appear on top depending on which of naming, removingFolder and
 * moving is set.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.ConfirmRemoveSheet
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.Undo
import com.zenmerex.app.ui.common.UndoBar
import com.zenmerex.app.ui.common.twoColumns
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.plans.undoTo
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.plans.ProvidePlanAuthors
import com.zenmerex.app.ui.settings.rememberSettingsPlatform

import java.io.File
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.delay

@Composable
internal fun BoxWithConstraintsScope.NotesScreenBody(
    client: HappierClient,
    onBack: () -> Unit,
) {
    val twoColumns = twoColumns(maxWidth)
    val width = maxWidth
    val items = client.plans.items.collectAsState()
    val loaded = client.plans.loaded.collectAsState()
    val waiting = client.plans.waiting.collectAsState()
    val scope = rememberCoroutineScope()
    val query = rememberSaveable { mutableStateOf("") }
    val folderId = rememberSaveable { mutableStateOf<String?>(null) }
    val reading = rememberSaveable { mutableStateOf<String?>(null) }
    val editing = rememberSaveable { mutableStateOf<String?>(null) }
    val undo = remember { mutableStateOf<Undo?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    val naming = remember { mutableStateOf<Naming?>(null) }
    val removingFolder = remember { mutableStateOf<PlanItem?>(null) }
    val moving = remember { mutableStateOf<PlanItem?>(null) }
    val pending = remember { mutableStateOf<String?>(null) }
    val photos = remember { mutableStateOf(emptyList<String>()) }

    // Every change to the stored map makes a new note list, and folderMap, folders and hasAnything
    // below are keyed on that list, so they are rebuilt with it.
    val notes = remember(items.value) { items.value.values.map { it.item } }
    val folderMap = remember(notes) { Notes.folderMap(notes) }
    val folders = remember(notes) { Notes.folders(notes) }
    val openFolder = folderId.value?.let { folderMap[it] }
    LaunchedEffect(folderId.value, openFolder) {
        // A folder that is gone once the plans have loaded is closed
        if (folderId.value != null && openFolder == null && loaded.value) {
            folderId.value = null
        }
    }
    // The shelf shown in the list depends on the notes, the search text and the open folder, so a
    // change to any of them refilters it.
    val shelf = remember(notes, query.value, folderId.value) {
        Notes.of(notes, query.value, folderId.value)
    }
    val hasAnything = remember(notes) { Notes.anything(notes) }
    // Read again on every recomposition in the device time zone, so the wording of task dates
    // follows the current day.
    val today = LocalDate.now(ZoneId.systemDefault())
    val platform = rememberSettingsPlatform()

    val picker = rememberPeoplePicker { people, file ->
        onPeoplePicked(client, scope, folderId, photos, notice, people, file)
    }

    // The first action changes a note only if it is still stored; for a missing id the change
    // lambda is never run.
    val actions = NoteActions(
        { id, change -> client.plans.updateSoon(id, scope) { it?.let(change) } },
        { note -> removeNote(client, scope, reading, undo, note) },
        { old, new -> saveNote(today, client, scope, undo, reading, old, new) },
        { moving.value = it },
        { id -> showFolder(query, folderId, reading, id) },
        { id -> openNoteById(notes, items, pending, reading, notice, id) },
        { note -> platform.shareText(NoteMarkdown.forSharing(note.title, note.text ?: "")) },
        { notice.value = it },
    )

    val fileActions = NoteFileActions(
        { moving.value = it },
        { naming.value = Naming.File(it) },
        { removeFile(client, scope, reading, undo, it) },
    )

    // Only in the single-column layout does back close the open note; with two columns the note
    // stays and back falls through to the handler below.
    BackHandler(!twoColumns && reading.value != null) { closeNote(reading) }
    // With no note open, back leaves the folder
    BackHandler(reading.value == null && folderId.value != null) {
        // Leaving the folder also clears the search, so the list is not left filtered by a query
        // typed inside it.
        folderId.value = null
        query.value = ""
    }

    ProvidePlanAuthors(client) {
        NotesContent(
            twoColumns, width, client, scope, picker, folderId, photos, notice, openFolder, query,
            onBack, expanded, editing, reading, naming, selecting, removingFolder, folders, hasAnything,
            loaded, shelf, today, folderMap, waiting, fileActions, actions, items, editing,
        )
    }

    // The effect is keyed on the message, so a new notice restarts the two-second timer, while the
    // same text set again does not extend it.
    notice.value?.let { message ->
        LaunchedEffect(message) {
            delay(2_000)
            notice.value = null
        }
    }

    // Each sheet's check returns a problem text or null, and a null result is what lets the typed
    // name be accepted.
    when (val name = naming.value) {
        is Naming.NewFolder ->
            NameSheet("Новая папка",
                action = "Создать",
                initial = "",
                check = { typed -> Notes.folderNameProblem(typed, notes) },
                onDismiss = { naming.value = null },
                onDone = { typed ->
                    createFolderNamed(client, scope, name, naming, moving, folderMap, undo, query, folderId, typed)
                },
            )
        is Naming.Rename ->
            NameSheet("Переименовать папку",
                action = "Сохранить",
                initial = name.folder.title,
                check = { typed -> Notes.folderNameProblem(typed, notes, name.folder.id) },
                onDismiss = { naming.value = null },
                onDone = { typed -> renameFolder(client, name, scope, naming, typed) },
            )
        is Naming.File ->
            NameSheet("Переименовать файл",
                action = "Сохранить",
                initial = name.file.title,
                placeholder = "Название файла",
                check = { typed ->
                    when {
                        // Blank input is tested first, so whitespace only gets "Впишите название"
                        // whatever its length; otherwise 120 characters pass and 121 are refused.
                        typed.isBlank() -> "Впишите название"
                        typed.length > 120 -> "Не длиннее 120 знаков"
                        else -> null
                    }
                },
                onDismiss = { naming.value = null },
                onDone = { typed -> renameFile(client, name, scope, naming, typed) },
            )
        // With no naming request, no name sheet is shown.
        null -> Unit
    }
    // Deleting a folder asks first
    removingFolder.value?.let { gone ->
        val folder = folders.firstOrNull { it.id == gone.id }
        // The counts come from the current folder list; if the folder is no longer there, both
        // counts fall back to 0.
        ConfirmRemoveSheet("Удалить папку «${gone.title}»?",
            action = "Удалить папку",
            note = Notes.removeWords(folder?.notes ?: 0, folder?.files ?: 0),
            onConfirm = { removeFolderConfirmed(gone, notes, client, scope, folderId, undo) },
            onDismiss = { removingFolder.value = null },
        )
    }
    // Choosing a new folder from the move sheet hands off to the naming flow through
    // newFolderForMove, with this note still attached.
    moving.value?.let { note ->
        MoveSheet(note, folders,
            onDismiss = { moving.value = null },
            onMove = { folder -> moveToFolder(note, client, scope, moving, folderMap, undo, folder) },
            onNewFolder = { newFolderForMove(note, moving, naming) },
        )
    }

    // Dismissing the bar only clears the undo offer; the change it describes stays in place.
    UndoBar(undo.value, Modifier.align(Alignment.BottomCenter).padding(bottom = LocalBarInsets.current.bottom)) {
        undo.value = null
    }
}

/** Files picked into the list go into the folder open when they arrive; each name shows while it uploads. */
private fun onPeoplePicked(
    client: HappierClient, scope: CoroutineScope, folderId: MutableState<String?>, uploading: MutableState<List<String>>,
    notice: MutableState<String?>, sources: List<AttachmentSource>, spool: File,
) = putFiles(
    client, scope, sources, spool, folderId.value,
    { name -> if (name != null) uploading.value = uploading.value + name },
    { name -> if (name != null) uploading.value = uploading.value - name },
    { notice.value = it },
)

/** The open note was deleted: the page closes and undo puts it back. */
private fun removeNote(client: HappierClient, scope: CoroutineScope, reading: MutableState<String?>, undo: MutableState<Undo?>, before: PlanItem) {
    // The page is closed before the undo is set, so the bar shows over the list rather than over a
    // note that no longer exists.
    closeNote(reading)
    undo.value = Undo("Заметка «${before.title}» удалена", "Вернуть", undoTo(client, before, scope))
}

/** The note became a task: the page closes and the undo bar says where the task went. */
private fun saveNote(
    today: LocalDate, client: HappierClient, scope: CoroutineScope, undo: MutableState<Undo?>, reading: MutableState<String?>,
    note: PlanItem, task: PlanItem,
) {
    // The page closes first because the item it showed is now a task rather than a note.
    closeNote(reading)
    // A task with no time is reported as «Планы» → «Без даты»; otherwise the place is «Планы»
    // followed by PlanTime.words for the task relative to today.
    val where = if (task.at == null) "«Планы» → «Без даты»" else "«Планы», " + PlanTime.words(task, today)
    // The undo restores the note as it was before, not the task.
    undo.value = Undo("«${task.title}» теперь дело: $where", "Отменить", undoTo(client, note, scope))
}

/** A folder was made from the page: the page closes and the list opens that folder with the search cleared. */
private fun showFolder(query: MutableState<String>, folderId: MutableState<String?>, reading: MutableState<String?>, id: String) {
    // The search is cleared before the folder opens, so the new folder is not hidden by an old
    // query.
    closeNote(reading)
    query.value = ""
    folderId.value = id
}

/** Follows a link: by id first, then by title, ignoring case. */
private fun openNoteById(
    notes: List<PlanItem>, items: State<Map<String, SealedKvItems.Stored<PlanItem>>>, pending: MutableState<String?>,
    reading: MutableState<String?>, notice: MutableState<String?>, which: String,
) {
    // Only entries that are not archived count, whether matched by key or by title. When several
    // titles match, the first in the notes list wins, so "Shopping" finds "shopping".
    val item = items.value[which]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
        ?: notes.firstOrNull { Notes.isEntry(it) && !it.archived && it.title.equals(which, true) }
    // A link that matches nothing leaves the open note as it is and shows a short notice instead.
    if (item != null) reading.value = item.id else notice.value = "Нет заметки «$which»"
}

/** Archives a file; the page closes first if it shows that file, and undo puts it back. */
private fun removeFile(client: HappierClient, scope: CoroutineScope, reading: MutableState<String?>, undo: MutableState<Undo?>, item: PlanItem) {
    // Another note that is open stays open; only the page showing this file is closed.
    if (reading.value == item.id) closeNote(reading)
    // The file is archived rather than deleted, and an item already gone stays null.
    client.plans.updateSoon(item.id, scope) { it?.copy(archived = true) }
    // The undo offer keeps the item as it was before archiving, so it comes back with archived
    // cleared.
    undo.value = Undo("Файл «${item.title}» удалён", "Вернуть", undoTo(client, item, scope))
}
