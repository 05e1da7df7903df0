package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.people.sealIntoChat
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun text(draft: NoteDraft): String = draft.text()

/** True when what's on the page differs from what is saved: the typed title or text differ
 *  from the item, or a picture attached on this page has a blob the item does not carry yet. */
internal fun isDirty(title: MutableState<String>, draft: NoteDraft, item: MutableState<PlanItem?>, added: MutableState<List<PeopleFiles.Ref>>): Boolean {
    val typedTitle = Notes.titleOf(title.value, text(draft))
    if (typedTitle != item.value?.title) return true
    // Blank text is compared as null, so text that is only whitespace counts as no text.
    if (text(draft).ifBlank { null } != item.value?.text) return true
    // A null item makes any() give null, which is not true, so each added picture counts as
    // unsaved.
    return added.value.any { ref -> item.value?.files?.any { it.blob == ref.blob } != true }
}

/** The item this page would commit: the typed title and text laid onto the stored note and the
 *  note the user wrote on. Null while there is no title to save. */
internal fun currentItem(title: MutableState<String>, draft: NoteDraft, id: String, folder: String?, there: State<PlanItem?>, item: MutableState<PlanItem?>, added: MutableState<List<PeopleFiles.Ref>>): PlanItem? {
    val typedTitle = Notes.titleOf(title.value, text(draft)) ?: return null
    return typedOnto(there.value, item.value, id, typedTitle, text(draft).ifBlank { null }, added.value, folder)
}

/** Saves the typed title, text and attached pictures. The page's item is updated at once (with
 *  the files merged by blob) and the added pictures are cleared; the stored note is then updated
 *  by laying the same typing onto whatever is stored by then, passed through [then]. */
internal fun commit(id: String, folder: String?, actions: NoteActions, title: MutableState<String>, draft: NoteDraft, item: MutableState<PlanItem?>, added: MutableState<List<PeopleFiles.Ref>>, there: State<PlanItem?>, then: (PlanItem) -> PlanItem = { it }) {
    val typedTitle = Notes.titleOf(title.value, text(draft)) ?: return
    val typedText = text(draft).ifBlank { null }
    // The item and added pictures are snapshotted here, because the update below may run after the
    // page has changed and after added has been cleared.
    val wroteOn = item.value
    val taken = added.value
    val fresh = typedOnto(null, null, id, typedTitle, typedText, taken, folder)
    // Without a note to build on, the page shows the freshly typed one.
    val shown = (wroteOn ?: there.value)?.let { base ->
        base.copy(title = typedTitle, text = typedText, files = (base.files + taken).distinctBy { it.blob })
    } ?: fresh
    item.value = shown
    added.value = emptyList()
    // The typing is laid onto the stored note as it is when the update runs, with wroteOn as the
    // note the user saw, not onto the shown copy.
    actions.update(id) { here -> then(typedOnto(here, wroteOn, id, typedTitle, typedText, taken, folder)) }
}

/** Commits the page if it is dirty, unless [closing] holds saving off. */
internal fun keep(closing: MutableState<Boolean>, title: MutableState<String>, draft: NoteDraft, item: MutableState<PlanItem?>, added: MutableState<List<PeopleFiles.Ref>>, id: String, folder: String?, actions: NoteActions, there: State<PlanItem?>) {
    if (!closing.value && isDirty(title, draft, item, added)) {
        commit(id, folder, actions, title, draft, item, added, there)
    }
}

/** Add the images the user picked to the page: each one is copied, sealed into the notes space
 *  and its reference placed in the text. Each image does its own work and reports its own
 *  failure. */
internal fun putPictures(scope: CoroutineScope, actions: NoteActions, draft: NoteDraft, client: HappierClient, added: MutableState<List<PeopleFiles.Ref>>, recompose: MutableIntState, picked: List<AttachmentSource>, cacheDir: File) {
    for (source in picked) {
        // Each image runs in its own coroutine, so one failure does not stop the others.
        scope.launch {
            val materialized = try {
                withContext(Dispatchers.IO) { copyPicked(source, cacheDir) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                source.release()
                actions.notice(ErrorText.of(e, "Картинка не открылась"))
                return@launch
            }
            // A note carries text and pictures only; any other file is refused with a notice.
            val picture = MediaRefs.kind(materialized.name) == FileKind.Image ||
                materialized.mimeType?.startsWith("image/") == true
            if (!picture) {
                source.release()
                actions.notice(NOTE_PICS_ONLY)
                return@launch
            }
            // The picture's place in the text is reserved before the upload and dropped again
            // if the upload fails.
            val coming = draft.startPicture(materialized.name)
            try {
                try {
                    val ref = sealIntoChat(client, "account-notes", materialized.file, materialized.name, materialized.mimeType)
                        ?: throw java.io.IOException("Картинка не загрузилась")
                    added.value += ref
                    draft.placePicture(coming, ref.blob)
                    recompose.intValue += 1
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    draft.dropComing(coming)
                    actions.notice(ErrorText.of(e, "Картинка не загрузилась"))
                }
            } finally {
                // The source is released after an upload attempt, whether it succeeded or failed.
                source.release()
            }
        }
    }
}

/** Shown when something other than a picture is put into a note. */
private const val NOTE_PICS_ONLY =
    "В заметку встаёт только картинка — файл положите в папку"
