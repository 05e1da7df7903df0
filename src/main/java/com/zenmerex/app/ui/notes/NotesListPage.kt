/*
 * Shows the notes screen as two panes driven by shared Compose state. ListPage draws the bar and
 * the list, takes dropped files and uploads them into whichever folder folderId holds, and its
 * back action clears folderId and openedId. Page reads an id, which may carry a "new:" prefix,
 * looks it up in the stored items and shows a placeholder, a file page or a note page.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.app.ui.chat.attachmentDrop
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Detail pane: a placeholder while nothing is selected, otherwise the selected file or note.
@Composable
internal fun Page(
    client: HappierClient,
    picker: PeoplePicker,
    fileActions: NoteFileActions,
    entries: Map<String, PlanItem>,
    date: LocalDate?,
    noteActions: NoteActions,
    folder: PlanItem?,
    stored: State<Map<String, SealedKvItems.Stored<PlanItem>>>,
    draftText: MutableState<String?>,
    id: String?,
    pageModifier: Modifier,
    back: (() -> Unit)?,
) {
    // With no id the pane shows only the placeholder and returns before any lookup.
    if (id == null) {
        Box(pageModifier.padding(20.dp), contentAlignment = Alignment.Center) {
            // The placeholder text depends on whether a folder is open.
            if (folder != null) {
                EmptyState(
                    Icons.AutoMirrored.Outlined.StickyNote2,
                    "Здесь откроется заметка",
                    "Выберите заметку или файл слева.",
                )
            } else {
                EmptyState(
                    Icons.AutoMirrored.Outlined.StickyNote2,
                    "Выберите заметку или файл слева",
                    "Или начните новую — кнопкой «+».",
                )
            }
        }
        return
    }
    // A "new:" id names a note that is not stored yet.
    val noteId = id.removePrefix("new:")
    // The stored item counts only if it is a notes entry and not archived; anything else leaves
    // note null. For "new:abc", noteId is "abc", and if nothing is stored under it, NotePage gets
    // a null note plus the draft text.
    val note = stored.value[noteId]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
    // Keying on noteId makes Compose drop the state remembered inside when a different note is
    // shown, so one note's state does not carry over to the next.
    key(noteId) {
        if (note != null && Notes.isFile(note)) {
            NoteFilePage(client, note, picker.opened, fileActions, back, pageModifier)
        } else {
            // Reached for unsaved ids and for stored notes that are not files; date must be
            // non-null here, since !! throws otherwise.
            NotePage(client, note, noteId, draftText.value, entries, date!!, noteActions, back, pageModifier)
        }
    }
}

// List pane: the page bar and the list, with files dropped onto it uploaded into the open folder.
@Composable
internal fun ListPage(
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    uploading: MutableState<List<String>>,
    notice: MutableState<String?>,
    folder: PlanItem?,
    openedId: MutableState<String>,
    back: () -> Unit,
    editing: MutableState<Boolean>,
    editTitle: MutableState<String?>,
    upcoming: MutableState<String?>,
    naming: MutableState<Naming?>,
    deleting: MutableState<Boolean>,
    deleteTarget: MutableState<PlanItem?>,
    subfolders: List<Notes.Folder>,
    expanded: Boolean,
    busy: State<Boolean>,
    shelf: Notes.Shelf,
    date: LocalDate?,
    entries: Map<String, PlanItem>,
    syncing: State<Int>,
    editTarget: MutableState<PlanItem?>,
    listModifier: Modifier,
) {
    val listState = rememberLazyListState()
    // The lambda reads folderId.value when files arrive, so uploads go to the folder open at drop
    // time without the lambda being rebuilt. The first callback adds a name to uploading and the
    // second removes it; null names are skipped, and the list minus removes every equal name at
    // once. The lambda ignores its Boolean argument.
    val onFiles = remember(client, scope, picker, folderId) {
        { sources: List<AttachmentSource>, _: Boolean ->
            putFiles(
                client, scope, sources, picker.spool, folderId.value,
                { uploading.value = uploading.value + listOfNotNull(it) },
                { uploading.value = uploading.value - listOfNotNull(it) },
                { notice.value = it },
            )
        }
    }
    val onNotice = remember { { message: String -> notice.value = message } }
    // Drop state changes are ignored.
    val onDropState = remember { { _: FileDrop.State -> } }
    UnderBars(
        listModifier.statusBarsPadding().attachmentDrop(onFiles, onNotice, onDropState),
        {
            // Inside a folder, back leaves the folder; at the top it leaves the screen.
            PageBar(
                folder?.title ?: "Заметки",
                if (folder != null) {
                    // Remembered on the two state holders so the same callback survives
                    // recompositions. It clears the folder and sets the opened id to the empty
                    // string, because openedId cannot hold null.
                    remember(folderId, openedId) {
                        {
                            folderId.value = null
                            openedId.value = ""
                        }
                    }
                } else {
                    // At the top level the caller's back handler is passed through unchanged.
                    back
                },
            ) {
                NotesPageBarActions(
                    folder, editing, editTitle, folderId, upcoming, picker, naming, deleting, deleteTarget,
                )
            }
        },
    ) {
        ListPageBody(
            listState, folder, subfolders, expanded, openedId, busy, editTitle, folderId, upcoming, shelf,
            picker, date, entries, syncing, false, uploading, notice, editTarget,
        )
    }
}
