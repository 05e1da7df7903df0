/*
 * Keeps the notes screen's UI state in remembered variables and reads plan items from the client's
 * store as Compose state, so the screen recomposes when they change. Every edit goes through
 * client.plans.updateSoon on the remembered coroutine scope. Moving, archiving, deleting and
 * turning a note into a task each set an Undo, and its action reverses the change. The local
 * functions and lambdas share this state, so clearing openId in close() also closes the editor for
 * any caller.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.AttachmentSource
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Undo
import com.zenmerex.app.ui.plans.undoTo
import java.io.File
import java.time.LocalDate
import java.util.UUID

/** The notes screen: folders, notes and attached files. */
@Composable
fun NotesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val stored by client.plans.items.collectAsState()
    // Stored entries without an item are skipped; byId then indexes the rest by id to look up
    // folder titles.
    val all = stored.values.mapNotNull { it.item }
    val byId = all.associateBy { it.id }
    // Remembered once, so today keeps the date of the first composition even if the screen stays
    // open past midnight.
    val today: LocalDate? = remember { LocalDate.now() }

    var query by remember { mutableStateOf("") }
    /** The folder being shown; null is the root. */
    var folder by remember { mutableStateOf<String?>(null) }
    /** Id of the note open in the editor; "new:…" for a note not saved yet. */
    var openId by remember { mutableStateOf<String?>(null) }
    /** Folder a new note goes into. */
    var newIn by remember { mutableStateOf<String?>(null) }
    var undo by remember { mutableStateOf<Undo?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf<Naming?>(null) }
    var menuFor by remember { mutableStateOf<PlanItem?>(null) }
    /** The item waiting for a target folder. */
    var moving by remember { mutableStateOf<PlanItem?>(null) }
    /** The image shown full screen. */
    var viewing by remember { mutableStateOf<PlanItem?>(null) }
    /** Names of files still being uploaded. */
    var putting by remember { mutableStateOf(listOf<String>()) }

    // Uploads go into the folder shown when the files are picked; the callbacks add names to
    // putting, remove them when done, and report through notice.
    val onFiles: (List<AttachmentSource>, File) -> Unit = { sources, spool ->
        putFiles(
            client, scope, sources, spool, folder,
            { putting = putting + it },
            { putting = putting - it },
            { notice = it },
        )
    }

    fun close() {
        openId = null
    }

    fun newNote() {
        // Recording the current folder before opening a "new:" id lets the unsaved note land where
        // the user was; the random UUID keeps each draft id distinct.
        newIn = folder
        openId = "new:" + UUID.randomUUID()
    }

    /** Images open in the viewer, everything else in the editor. */
    fun open(item: PlanItem) {
        // A file whose kind is Image opens in the viewer and leaves openId unchanged; other files
        // and plain notes open in the editor.
        if (Notes.isFile(item) && item.file?.let { NoteFiles.kindOf(it) } == NoteFiles.Kind.Image) {
            viewing = item
            return
        }
        openId = item.id
    }

    fun moveTo(item: PlanItem, to: String?) {
        moving = null
        // Moving to the folder the item is already in only clears moving, with no update and no
        // undo.
        if (item.folder == to) return
        client.plans.updateSoon(item.id, scope) { it?.let { Notes.moved(it, to) } }
        // An unknown or null target falls back to the root label «Заметки».
        val where = to?.let { byId[it]?.title }?.let { "в «$it»" } ?: "в «Заметки»"
        // Undo moves the item back to item.folder as it was before the move.
        undo = Undo("«${item.title}» — $where", "Отменить", {
            client.plans.updateSoon(item.id, scope) { it?.let { Notes.moved(it, item.folder) } }
        })
    }

    /** Archives the folder and moves its notes to the root; undo puts them back. */
    fun removeFolder(item: PlanItem) {
        // Ids are collected before archiving so that undo knows which notes to return.
        val inside = Notes.outOf(item.id, all).map { it.id }
        for (id in inside) {
            client.plans.updateSoon(id, scope) { it?.let { Notes.moved(it, null) } }
        }
        client.plans.updateSoon(item.id, scope) { it?.copy(archived = true) }
        // Showing the root stops the screen from staying inside an archived folder.
        if (folder == item.id) folder = null
        undo = Undo("Папка «${item.title}» удалена", "Вернуть", {
            client.plans.updateSoon(item.id, scope) { it?.copy(archived = false) }
            for (id in inside) {
                // Undo returns only notes that are still at the root, so a note moved elsewhere in
                // the meantime stays there.
                client.plans.updateSoon(id, scope) { note ->
                    note?.let { if (it.folder == null) Notes.moved(it, item.id) else it }
                }
            }
        })
    }

    fun removeFile(item: PlanItem) {
        // Closes the editor if the archived file is the one open.
        if (openId == item.id) close()
        client.plans.updateSoon(item.id, scope) { it?.copy(archived = true) }
        undo = Undo("Файл «${item.title}» удалён", "Вернуть", undoTo(client, item, scope))
    }

    val onDeleted: (PlanItem) -> Unit = { before ->
        close()
        undo = Undo("Заметка «${before.title}» удалена", "Вернуть", undoTo(client, before, scope))
    }

    // A task without a time is reported as «Без даты»; otherwise PlanTime.words describes it
    // relative to today.
    val onToTask: (PlanItem, PlanItem) -> Unit = { note, task ->
        close()
        val where = if (task.at == null) "«Планы» → «Без даты»"
        else "«Планы», " + PlanTime.words(task, today!!)
        undo = Undo("«${task.title}» теперь дело: $where", "Отменить", undoTo(client, note, scope))
    }

    // Clearing the query makes sure the new folder is not hidden by an old search.
    val onFolderMade: (String) -> Unit = { id ->
        close()
        query = ""
        folder = id
    }

    /** Follows a link: by id first, then by title, ignoring case. */
    val onLink: (String) -> Unit = { which ->
        val item = stored[which]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
            ?: all.firstOrNull { Notes.isEntry(it) && !it.archived && it.title.equals(which, true) }
        if (item != null) open(item) else notice = "Нет заметки «$which»"
    }
}
