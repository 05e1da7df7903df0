/*
 * Emits the notes page as lazy-list items in a fixed order: a count line for an open folder, the
 * search bar, then exactly one of loading, empty, empty-folder, no-results or the results
 * themselves, and finally hints for files being filed, the last notice and pending changes. The
 * caller owns every state passed in, and the rows write back into them. Tapping a folder puts its
 * id in newBody, and opening an entry puts its id in newHazard. An image entry goes into panel
 * instead. The query state decides which of the middle branches runs.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.GroupTitle
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate

// List content of the notes page: search, loading and empty states, folders,
// pinned and other notes, then status hints.
internal fun LazyListScope.listPageContent(
    folder: PlanItem?,
    inTray: Boolean,
    shelf: Notes.Shelf,
    folders: List<Notes.Folder>,
    query: MutableState<String>,
    loaded: State<Boolean>,
    newTitle: MutableState<String?>,
    newBody: MutableState<String?>,
    newHazard: MutableState<String?>,
    canFile: Boolean,
    picker: PeoplePicker,
    today: LocalDate,
    members: Map<String, PlanItem>,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    waiting: State<Int>,
    panel: MutableState<PlanItem?>,
) {
    // Stats of the open folder taken from the folder list; null at the top level or when the open
    // folder's id is not in the list, so later counts fall back to 0.
    val inner = if (folder != null) folders.find { it.id == folder.id } else null

    // What the open folder holds.
    if (folder != null) {
        // Shown for any open folder; if it is missing from the list the hint is built from zero
        // notes and zero files.
        item(key = "held") {
            Hint(
                Notes.countWords(inner?.notes ?: 0, inner?.files ?: 0),
                Modifier.padding(horizontal = 6.dp).padding(bottom = 2.dp),
            )
        }
    }

    // The search bar shows once there are notes or a query; inside a folder
    // only while the folder holds something or a query is typed.
    val showBar = inTray || query.value.isNotEmpty()
    // At the top level this is always true. Inside a folder it is false only when the folder's
    // count is 0 (or the folder is not listed) and the query is empty.
    val canSearchFolder = folder == null ||
        ((inner?.count ?: 0) > 0) ||
        query.value.isNotEmpty()
    // Both conditions must hold, so an empty folder with no query hides the bar even when inTray
    // is true.
    if (showBar && canSearchFolder) {
        item(key = "search") {
            AppTextField(
                value = query.value,
                onValueChange = remember(query) { { query.value = it } },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                label = {
                    AppText(
                        if (folder != null) "Поиск в папке «${folder.title}»"
                        else "Поиск по заметкам и файлам",
                    )
                },
                leadingIcon = { com.zenmerex.app.ui.common.AppIcon(Icons.Outlined.Search) },
                singleLine = true,
            )
        }
    }

    // Unlike the bar checks, this ignores whitespace: a query of only spaces keeps the bar visible
    // but does not count as searching.
    val searching = query.value.isNotBlank()

    // Loading and empty states.
    if (!loaded.value && !inTray) {
        // Only the first matching branch of this chain adds an item. When inTray is false the page
        // shows either loading or the general empty state, and the folder and search branches are
        // not reached.
        item(key = "loading") { Hint("Загружаю…", Modifier.padding(horizontal = 6.dp, vertical = 8.dp)) }
    } else if (!inTray) {
        // Reached once loading finished with nothing in the tray. The button's lambda is
        // remembered per state trio so the item does not get a new callback on each pass.
        item(key = "empty") {
            EmptyState(
                icon = Icons.AutoMirrored.Outlined.StickyNote2,
                title = "Заметок пока нет",
                message = "Мысли, списки, пароль от Wi-Fi для гостей — всё, что без " +
                    "даты. Или скажите ассистенту: «запиши в заметки, что взять в " +
                    "поездку».",
                modifier = Modifier.then(Modifier.padding(top = 12.dp)),
                primaryLabel = "Новая заметка",
                onPrimary = remember(newTitle, newBody, newHazard) {
                    { newNote(newBody, newTitle, newHazard) }
                },
            )
        }
    } else if (folder != null && !searching && shelf.isEmpty) {
        // Needs an open folder, no active search and an empty shelf. canFile only changes the
        // message wording, and the secondary button asks the picker for files either way.
        item(key = "empty-folder") {
            EmptyState(
                icon = Icons.Outlined.FolderOpen,
                title = "Папка пустая",
                message = if (canFile)
                    "Напишите заметку или перетащите сюда файл. Ассистент тоже может: " +
                        "«положи билеты в ${folder.title}»."
                else
                    "Напишите заметку или положите файл. Ассистент тоже может: " +
                        "«положи билеты в ${folder.title}».",
                modifier = Modifier.then(Modifier.padding(top = 12.dp)),
                primaryLabel = "Заметка",
                primaryIcon = Icons.AutoMirrored.Outlined.NoteAdd,
                onPrimary = remember(newTitle, newBody, newHazard) {
                    { newNote(newBody, newTitle, newHazard) }
                },
                secondaryIcon = Icons.AutoMirrored.Outlined.InsertDriveFile,
                secondaryLabel = "Файл",
                onSecondary = remember(picker) { { picker.pickFiles() } },
            )
        }
    } else if (searching && shelf.isEmpty) {
        // Covers an empty result at the top level and also inside a folder. The button clears the
        // query, which ends searching on the next pass.
        item(key = "nothing") {
            EmptyState(
                icon = Icons.Outlined.Search,
                title = "Ничего не нашлось",
                message = "Нет заметок и файлов со словами «${query.value.trim()}». " +
                    "Попробуйте другие слова.",
                modifier = Modifier.then(Modifier.padding(top = 8.dp)),
                primaryLabel = "Очистить поиск",
                onPrimary = remember(query) { { query.value = "" } },
            )
        }
    } else {
        // The id of the entry shown as open, with a leading "new:" stripped. For example, "new:42"
        // gives "42" and "42" stays "42". Rows compare their own id with it to mark themselves.
        val openId = newHazard.value?.removePrefix("new:")

        if (searching) {
            // The count shown is the shelf's size, so it reports what the search left on the
            // shelf.
            item(key = "count") {
                GroupTitle(
                    "Нашлось: ${shelf.size}",
                    modifier = Modifier.padding(top = 6.dp, bottom = 6.dp),
                )
            }
        }

        // Folders, at the top level when not searching.
        if (folder == null && !searching && folders.isNotEmpty()) {
            // Folders are listed only at the top level with no search. Opening one clears the
            // query and writes the folder's id into newBody.
            item(key = "title-folders") { GroupTitle("Папки", modifier = Modifier.padding(top = 6.dp)) }
            itemsIndexed(
                folders, key = { _, f -> "folder-${f.id}" },
            ) { _, f ->
                FolderRow(
                    folder = f,
                    onOpen = remember(query, newBody) {
                        { query.value = ""; newBody.value = f.id }
                    },
                )
            }
        }

        // Pinned, as a compact two-up grid.
        if (shelf.pinned.isNotEmpty()) {
            // Pinned notes are paired into rows. Five pinned notes give rows of 2, 2 and 1, and
            // each row is keyed by the id of its first note.
            item(key = "title-pinned") { GroupTitle("Закреплено", modifier = Modifier.padding(top = 10.dp)) }
            itemsIndexed(
                shelf.pinned.chunked(2),
                key = { _, pair -> "pin-${pair.first().id}" },
            ) { _, pair ->
                PinnedRow(pair, today, openId, newHazard, panel)
            }
        }

        // Everything else.
        if (shelf.rest.isNotEmpty()) {
            // A folder's regulars need no "Все заметки" label.
            if (shelf.pinned.isEmpty() && (folder != null || searching || folders.isEmpty()) || searching) {
                // The condition reads as (no pinned and (in a folder, or searching, or no
                // folders)) or searching. For example, at the top level with folders, no pinned
                // notes and no search, the title "Все заметки" is shown instead of this gap.
                item(key = "gap-rest") { Box(Modifier.padding(top = 6.dp)) {} }
            } else {
                item(key = "title-rest") { GroupTitle("Все заметки", modifier = Modifier.padding(top = 10.dp)) }
            }
            // Keyed by note id so rows keep their state when the list reorders.
            itemsIndexed(
                shelf.rest, key = { _, n -> n.id },
            ) { _, note ->
                NoteRow(
                    note, searching, folder, members, shelf,
                    today, openId, newHazard, panel,
                )
            }
        }
    }

    // Files still being put away.
    for ((i, title) in putting.value.withIndex()) {
        // One hint per file title still being filed, keyed by its place and title.
        item(key = "putting-$i-$title") {
            Hint("Кладу «$title»…", Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
        }
    }

    // Last status message, if any.
    val line = notice.value
    // Read once into a local so the same value is checked and shown.
    if (line != null) {
        item(key = "notice") {
            Hint(line, Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
        }
    }

    // Shown only for a positive count of queued changes, and the item reads the count again when
    // it composes.
    if (waiting.value > 0) {
        item(key = "waiting") {
            Hint(
                "Изменений ждут связи: ${waiting.value} — уйдут сами",
            )
        }
    }
}

/** Opens an entry: a picture in the viewer, anything else on the page. */
private fun openEntry(item: PlanItem, reading: MutableState<String?>, picture: MutableState<PlanItem?>) {
    // Only a file whose kind is Image goes to the picture state. A note, or a file with a null
    // file field or another kind, is opened by id instead.
    if (Notes.isFile(item) && item.file?.let { NoteFiles.kindOf(it) } == NoteFiles.Kind.Image) picture.value = item
    else reading.value = item.id
}

/** One folder of the list: its name and how much it holds. */
@Composable
private fun FolderRow(folder: Notes.Folder, onOpen: () -> Unit) {
    // The count badge shows the folder's total count as text in blue, and tapping the row runs
    // onOpen.
    NavRow(title = folder.name, icon = Icons.Outlined.Folder, count = folder.count.toString(), countHue = Hue.Blue, onClick = onOpen)
}

/** Two pinned notes as cards side by side; a lone card keeps its half of the width. */
@Composable
private fun PinnedRow(pair: List<PlanItem>, today: LocalDate, openId: String?, reading: MutableState<String?>, picture: MutableState<PlanItem?>) {
    // IntrinsicSize.Max together with fillMaxHeight on each card makes both cards as tall as the
    // taller one.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each card is marked open when its id equals openId, and a tap goes through openEntry.
        pair.forEach { note ->
            NoteCard(note, today, note.id == openId, Modifier.weight(1f).fillMaxHeight()) { openEntry(note, reading, picture) }
        }
        // A lone card gets an equal-weight spacer beside it, so it takes half the row rather than
        // all of it.
        if (pair.size == 1) Spacer(Modifier.weight(1f))
    }
}

/** A note of the rest; while searching outside a folder it also names the note's folder. */
@Composable
private fun NoteRow(
    note: PlanItem, searching: Boolean, folder: PlanItem?, folders: Map<String, PlanItem>, shelf: Notes.Shelf,
    today: LocalDate, openId: String?, reading: MutableState<String?>, picture: MutableState<PlanItem?>,
) {
    // The folder name is looked up only when searching at the top level. Inside a folder, or when
    // the lookup returns null, no location is shown.
    val where = if (searching && folder == null) Notes.folderOf(note, folders)?.title else null
    // The row is marked open by the same id match as the pinned cards, and a tap goes through
    // openEntry.
    EntryRow(note, today, note.id == openId, where) { openEntry(note, reading, picture) }
}
