/*
 * Shows the chat screen's asks, each driven by a field of ChatScreenUi. A non-null
 * editingScheduled, removingScheduled or removingPending, or a true trashOpen, puts its sheet or
 * dialog on screen, and clearing that field takes it away. Changes go out through controller.act
 * with a lambda that receives c and sid. In the trash, they go through coroutines whose returned
 * text goes to controller.emit. The trash sheet loads its list once per session id, and the
 * restore lambda it hands out loads the list again after restoring.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ConfirmRemoveSheet
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.TimePickerSheet
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/** What the chat asks over its rows ([ChatScreenUi]): a scheduled message's new text or time and its removal, a queued
 *  message's removal, and the chat's trash (its menu's «Корзина»). */
@Composable
internal fun ChatScreenAsks(controller: ChatController, ui: ChatScreenUi, session: SessionInfo) {
    // Saving calls onDismiss before it sends, so both saving and dismissing clear
    // editingScheduled, and the dialog leaves composition.
    ui.editingScheduled?.let { EditScheduledDialog(controller, it) { ui.editingScheduled = null } }
    ui.removingScheduled?.let { item ->
        ConfirmRemoveSheet("Удалить запланированное сообщение?", "Удалить", {
            // The cancel is sent through controller.act. The next lambda clears removingScheduled,
            // which stops this sheet from being composed.
            controller.act("") { c, sid -> chatScheduledCancel(c, sid, item) }
        }, { ui.removingScheduled = null }, note = scheduledRowText(item))
    }
    // A queued message that the agent has not taken goes from the queue (a refusal while it is delivered is explained).
    ui.removingPending?.let { p ->
        ConfirmRemoveSheet("Удалить это сообщение?", "Удалить", {
            controller.act("") { c, sid -> explainPendingDelete(c, sid, p) }
        }, { ui.removingPending = null }, note = p.text)
    }
    // The sheet stays while trashOpen is true, and its onDismiss sets it back to false.
    if (ui.trashOpen) ChatTrashSheet(controller, session) { ui.trashOpen = false }
}

/** «Изменить текст или время»: the text in its field, the time from the time picker (on the same day); editScheduledItem
 *  sends what changed. */
@Composable
private fun EditScheduledDialog(controller: ChatController, item: ScheduledItem, onDismiss: () -> Unit) {
    // These states are keyed on item, so opening the dialog for another scheduled message starts
    // from that message's own text and time rather than from leftover edits.
    val text = remember(item) { mutableStateOf(item.text) }
    val at = remember(item) { mutableLongStateOf(item.deliverAt) }
    val picking = remember(item) { mutableStateOf(false) }
    // This is the chosen moment in the device's zone. The picker edits only its time of day, so
    // the date never changes here.
    val day = Instant.ofEpochMilli(at.longValue).atZone(ZoneId.systemDefault())
    // Save reads text and at when it is tapped and closes the dialog before sending. It is
    // disabled while the text is blank.
    AlertDialog(onDismiss, title = { AppText("Изменить текст или время") }, text = {
        Column {
            AppTextField(text.value, { text.value = it })
            // Tapping the shown time sets picking, which composes TimePickerSheet below.
            TextButton({ picking.value = true }) { AppText(scheduledStatus(at.longValue, null)) }
        }
    }, confirmButton = {
        TextButton({ onDismiss(); controller.act("") { c, sid -> editScheduledItem(c, sid, item, text.value, at.longValue) } },
            enabled = text.value.isNotBlank()) { AppText("Сохранить") }
    }, dismissButton = { TextButton(onDismiss) { AppText("Отмена") } })
    // For example, a message due at 09:30 and a pick of 18:00 gives the same day at 18:00 in the
    // system zone, stored back as epoch millis. The lambda before this one clears picking.
    if (picking.value) TimePickerSheet(day.toLocalTime(), { picking.value = false }) { at.longValue = day.with(it).toInstant().toEpochMilli() }
}

/** The chat's trash: each deletion, freshest first, with what it took; «Вернуть всё удаление» puts it back, «Удалить навсегда»
 *  (asked first) deletes it for good. In an assistant's chat its computer tells the memories each deletion took. */
@Composable
private fun ChatTrashSheet(controller: ChatController, session: SessionInfo, onDismiss: () -> Unit) {
    val client = controller.client
    val slug = Assistants.assistantSlug(session)
    // mid stays null unless the chat has an assistant slug.
    val mid = session.machineId?.takeIf { slug != null }
    // This is rebuilt only when the session id changes. The list, restore and purge state below
    // are keyed on it, so they reset with it.
    val load = remember(session.id) { ChatTrashLoad(client, session.id, mid, slug.orEmpty()) }
    val trash = remember(load) { mutableStateOf<ForgetMemory.Trash?>(null) }
    // trash is null until this first load finishes.
    LaunchedEffect(load) { trash.value = load() }
    val restore = remember(load) { ChatWholeRestore(client, session.id, mid, slug.orEmpty()) }
    val purging = remember(load) { mutableStateOf<TrashPurge?>(null) }
    val scope = rememberCoroutineScope()
    // This launches a job in the sheet's scope and passes any non-null text it returns to
    // controller.emit. The trailing Unit discards the Job, so callers get Unit.
    val run = { job: suspend () -> String? -> scope.launch { job()?.let(controller::emit) }; Unit }
    val words = ChatForgetSingletons
    // now is read on every composition, so deletion ages are measured from the latest
    // recomposition.
    val now = System.currentTimeMillis()
    AdaptiveSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding()) {
            AppText("Корзина", style = MaterialTheme.typography.titleLarge)
            AppText(ChatForget.TRASH_ABOUT, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Only a loaded, empty list shows the empty text. While trash is null, neither this
            // text nor any rows appear.
            if (trash.value?.items?.isEmpty() == true) AppText(ChatForget.TRASH_EMPTY, Modifier.padding(vertical = 16.dp))
            trash.value?.items.orEmpty().forEach { t ->
                AppText(ChatForget.trashedWords(t), Modifier.padding(top = 12.dp))
                AppText(ChatForget.deletedWords(t, now), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row {
                    // The restore lambda restores batch b, then replaces trash with a fresh load.
                    TextButton({ run(ChatTrashSheetRestore({ b -> restore(b).also { trash.value = load() } }, t)) }) { AppText(ChatForget.RESTORE_ALL) }
                    // This only records which batch is being asked about. A missing inTrash count
                    // becomes 0.
                    TextButton({ purging.value = TrashPurge(t.batch, t.inTrash ?: 0) }) { AppText(ChatForget.PURGE) }
                }
            }
        }
    }
    // Composition stops here, with no dialog, when nothing is being purged or when that batch is
    // gone from the current list.
    val asked = purging.value?.let { p -> trash.value?.items?.firstOrNull { it.batch == p.batch } } ?: return
    // Confirm clears purging before starting the purge. The trash state is handed to
    // ChatTrashSheetPurge along with the item.
    AlertDialog({ purging.value = null }, title = words.purgeTitle, text = { AppText(ChatForget.purgeWords(asked)) }, danger = true,
        confirmButton = {
            TextButton({ purging.value = null; run(ChatTrashSheetPurge(PurgeTrashedLambda(client, session.id, mid, slug), asked, trash)) },
                content = words.purgeText)
        }, dismissButton = { TextButton({ purging.value = null }, content = words.purgeCancelText) })
}
