package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import java.io.File

/** Full-screen viewer for a note picture. */
@Composable
fun PictureViewer(
    client: HappierClient,
    ref: PeopleFiles.Ref,
    root: File,
    caption: String?,
    noteTitle: String?,
    onClose: () -> Unit,
) {
    // Keyed on the image.
    val file = remember(ref.blob) { mutableStateOf<File?>(null) }
    // Restarts the open whenever a different blob is shown.
    LaunchedEffect(ref.blob) {
        // Any failure while opening counts as no image.
        val opened = runCatching { NoteFiles.open(client, ref, root) }.getOrNull()
        // If the image could not be opened, close the viewer.
        if (opened == null) onClose()
        file.value = opened
    }
    // Nothing is drawn until the image has been opened.
    val f = file.value ?: return
    val target = FileTarget.local(f, ref.name, mimeType = ref.mime)
        // The note's title under the picture (when not blank), the caption or file name as its title.
        .copy(note = noteTitle?.takeIf { it.isNotBlank() }, name = caption ?: ref.name)
    FileViewer(
        listOf(target), 0,
        onClose = onClose,
        hint = "Двумя пальцами — приблизить · вниз — закрыть",
    )
}

internal fun typedOnto(
    there: PlanItem?, base: PlanItem?, id: String, title: String,
    text: String?, pictures: List<PeopleFiles.Ref>, notebook: String?,
): PlanItem = if (there == null) {
    // No stored version: put the typed text onto the base, or onto a new note.
    typedOntoMine(title, text, pictures,
        base ?: System.currentTimeMillis().let { now ->
            PlanItem(
                id = id, type = PlanType.Note, title = title,
                createdAt = now, updatedAt = now,
                folder = notebook,
            )
        })
} else if (base == null) {
    // Without a base there is nothing to merge against, so the typed edit lands directly on the
    // stored version.
    typedOntoMine(title, text, pictures, there)
} else {
    // Three-way merge: the base is the common ancestor, the typed edit is applied onto that base,
    // and the stored version carries any changes made elsewhere since.
    PlanStore.merge(base, typedOntoMine(title, text, pictures, base), there)
}

/** Puts the typed title, text and added pictures onto [it]; pictures with a blob
 *  already present are dropped. */
private fun typedOntoMine(
    title: String, text: String?, pictures: List<PeopleFiles.Ref>, it: PlanItem,
) = it.copy(
    title = title, text = text,
    files = (it.files + pictures).distinctBy { f -> f.blob },
)
