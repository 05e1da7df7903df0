/*
 * Backs a note page with handlers that take state holders and actions from their caller.
 * onPicturesPicked moves the picker's spooled pictures into the note, but only while a flag is
 * set. pasteNotice hands the clipboard paste to the picker. onDateChosen reads the current item,
 * commits it as a task, sets a flag, and then reports the change. FolderChip draws a folder name
 * as a tinted, clickable pill.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.core.people.PeopleFiles
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/** Puts the picked pictures from the picker's spool into the note while the flag is set. */
internal fun onPicturesPicked(
    picker: PeoplePicker,
    flag: MutableState<Boolean>,
    scope: CoroutineScope,
    actions: NoteActions,
    draft: NoteDraft,
    client: HappierClient,
    refsState: MutableState<List<PeopleFiles.Ref>>,
    counter: MutableIntState,
    sources: List<AttachmentSource>,
    opened: Boolean,
) {
    // When the flag is false nothing happens, and the spool is not passed anywhere.
    if (flag.value) {
        putPictures(scope, actions, draft, client, refsState, counter, sources, picker.spool)
    }
}

/** Pastes from the clipboard through the picker. */
internal fun pasteNotice(picker: PeoplePicker, actions: NoteActions): Boolean =
    picker.pasteFromClipboard(actions.notice)

/** Turns the current note into a task, due on the chosen date or undated when none is chosen. */
internal fun onDateChosen(
    actions: NoteActions,
    zone: ZoneId,
    textState: MutableState<String>,
    draft: NoteDraft,
    title: String,
    detail: String?,
    itemState: State<PlanItem?>,
    pickedState: MutableState<PlanItem?>,
    refsState: MutableState<List<PeopleFiles.Ref>>,
    flagState: MutableState<Boolean>,
    date: LocalDate?,
) {
    // If currentItem yields null, the function returns before committing, so the flag stays
    // unchanged and madeTask is not called.
    val current = currentItem(textState, draft, title, detail, itemState, pickedState, refsState) ?: return
    // A null date gives a null due value, and the task is then made undated.
    val due = date?.let { PlanWhen.write(it, null, zone) }
    // The commit comes first; setting the flag and reporting the change both happen only after
    // commit returns.
    commit(title, detail, actions, textState, draft, pickedState, refsState, itemState) {
        Notes.toTask(it, due, zone.id)
    }
    flagState.value = true
    // madeTask gets the item read before the commit, along with a task built again from that item
    // using the same due value and zone id.
    actions.madeTask(current, Notes.toTask(current, due, zone.id))
}

/** A clickable folder chip tinted with the primary color. */
@Composable
internal fun FolderChip(folder: String, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds by 50 percent, which turns the chip into a pill. The
    // background is the primary color at 14 percent opacity, and the content uses the full primary
    // color.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it already names the
            // folder.
            Icon(Icons.Outlined.Folder, contentDescription = null, Modifier.size(14.dp))
            AppText(
                folder,
                Modifier.padding(start = 5.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
