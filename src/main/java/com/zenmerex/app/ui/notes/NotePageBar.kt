/*
 * Draws the trailing actions of a note page bar: a pin toggle, an overflow menu and an edit/done
 * pill, all driven by state holders the caller owns and passes in. Each composition first resolves
 * the current note with noteCurrent, and that result decides what is shown and what is enabled.
 * Changes to the note go through noteCommit with a transform lambda. The move and delete entries
 * only raise the moveOpen and deleteOpen flags. The Done pill clears focus and hides the keyboard
 * before committing, and hands isEditing along to the commit.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.cardShadow
import com.zenmerex.app.ui.common.pillShape
import com.zenmerex.app.ui.people.PeoplePicker

// Shows one attached note picture, using the file the picker has opened.
private fun notePictureContent(
    client: HappierClient,
    picker: PeoplePicker,
): @Composable (PeopleFiles.Ref, Modifier) -> Unit = { ref, m ->
    NotePicture(client, ref, picker.opened, m)
}

// Trailing actions of the note page bar: pin, overflow menu and the edit/done button.
@Composable
internal fun RowScope.pageBar(
    // identity + state
    ownerId: String,
    id: String,
    text: MutableState<String>,
    saved: MutableState<PlanItem>,
    draft: NoteDraft,
    files: MutableState<List<PeopleFiles.Ref>>,
    isEditing: MutableState<Boolean>,
    itemState: State<PlanItem?>,
    menuOpen: MutableState<Boolean>,
    moveOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    actions: NoteActions,
) {
    // Recomputed on every recomposition from the text, draft, ids, observed item, saved item and
    // files; a null result means there is no note to act on yet.
    val current = noteCurrent(text, draft, id, ownerId, itemState, saved, files)
    // With no note and no editing, the slot stays empty. While editing with no note, the menu and
    // Done buttons still appear but are disabled.
    if (current == null && !isEditing.value) {
        // Nothing to act on yet and not editing: leave the trailing slot empty
    } else {
        // The pin toggle appears only outside edit mode and only when a note exists.
        if (!isEditing.value && current != null) {
            // The pin state is captured at composition, and the click commits its negation, so a
            // note shown as pinned commits pinned = false. The label switches between "Unpin" and
            // "Pin to top" on the same value.
            val isPinned = current.pinned
            CircleButton(
                Icons.Outlined.PushPin,
                if (isPinned) "Открепить" else "Закрепить сверху",
                onClick = {
                    noteCommit(
                        id,
                        ownerId,
                        actions,
                        text,
                        draft,
                        saved,
                        files,
                        itemState,
                    ) { i ->
                        i.copy(pinned = !isPinned)
                    }
                },
                active = isPinned,
            )
        }
        // Overflow menu of note actions.
        Box(contentAlignment = Alignment.TopStart) {
            // Enabled only when current is non-null; clicking just sets menuOpen, which stays true
            // until dismissed or until an item clears it.
            CircleButton(
                Icons.Outlined.MoreVert,
                "Действия с заметкой",
                onClick = { menuOpen.value = true },
                enabled = current != null,
            )
            // The expanded state mirrors menuOpen, and a dismiss request writes false back into
            // it.
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
            ) {
                // The done flag is toggled from the item noteCommit hands to the lambda, not from
                // current, and the menu is closed before the commit runs.
                DropdownMenuItem(
                    text = { Text("Отметить/снять отметку выполнен") },
                    leadingIcon = { Icon(Icons.Outlined.CheckCircle, null) },
                    onClick = {
                        menuOpen.value = false
                        noteCommit(
                            id,
                            ownerId,
                            actions,
                            text,
                            draft,
                            saved,
                            files,
                            itemState,
                        ) { i ->
                            i.copy(done = !i.done)
                        }
                    },
                )
                // Only closes the menu and raises moveOpen; nothing in this function reads
                // moveOpen back.
                DropdownMenuItem(
                    text = { Text("Перенести в…") },
                    leadingIcon = { Icon(Icons.Outlined.DriveFileMove, null) },
                    onClick = {
                        menuOpen.value = false
                        moveOpen.value = true
                    },
                )
                // Unlike the other entries, the menu is closed only after noteSetReminder returns.
                DropdownMenuItem(
                    text = { Text("Напомнить") },
                    leadingIcon = { Icon(Icons.Outlined.NotificationsActive, null) },
                    onClick = {
                        noteSetReminder(
                            id,
                            ownerId,
                            actions,
                            text,
                            draft,
                            saved,
                            files,
                            itemState,
                        )
                        menuOpen.value = false
                    },
                )
                // Deletion itself is not done here; the entry closes the menu and raises
                // deleteOpen, and it is the only entry tinted red.
                DropdownMenuItem(
                    text = { Text("Удалить") },
                    leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = Color.Red) },
                    onClick = {
                        menuOpen.value = false
                        deleteOpen.value = true
                    },
                )
            }
        }

        // Edit mode shows Done in place of Edit, so exactly one of the two pills is drawn.
        if (isEditing.value) {
            // Focus is cleared and the keyboard hidden before the commit. keyboardController may
            // be null, hence the safe call. The pill is disabled while there is no current note.
            PillButton(
                "Готово",
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    noteCommit(id, ownerId, actions, text, draft, saved, files, itemState, isEditing = isEditing)
                },
                modifier = Modifier.heightIn(min = 40.dp),
                size = ButtonSize.Small,
                icon = Icons.Outlined.Check,
                enabled = current != null,
            )
        } else {
            // Only switches into edit mode without committing anything, and it stays enabled even
            // when current is null. It uses the card color and shadow rather than the default
            // button look.
            PillButton(
                "Править",
                onClick = { isEditing.value = true },
                modifier = Modifier.heightIn(min = 40.dp).cardShadow(pillShape),
                size = ButtonSize.Small,
                icon = Icons.Outlined.Edit,
                colors = ButtonDefaults.buttonColors(
                    containerColor = cardColor(),
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        }
    }
}
