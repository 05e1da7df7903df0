/*
 * Shows one engram's card in a sheet. A LaunchedEffect keyed on id and round fetches the first
 * page, loadMore appends later pages by cursor, and a finished share becomes an undoable Done
 * notice. All state is remembered per id, so switching to another engram starts from an empty
 * card.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.quietStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Карточка энграммы [id] сферы [spot]: суть и записи о ней; «Ещё записи» подтягивают следующую порцию, «В общую память» открывает [ShareSheet]. */
@Composable
fun EngramSheet(client: HappierClient, spot: ConnectomeSpot, id: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays null until the first page arrives; together with error it decides between the spinner,
    // the card and the notice.
    var card by remember(id) { mutableStateOf<Connectome.Card.Entity?>(null) }
    val more = remember(id) { mutableStateOf(emptyList<Connectome.Record>()) }
    // Cursor of the next page; null hides the load-more button.
    val next = remember(id) { mutableStateOf<Int?>(null) }
    val busy = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    var sharing by remember(id) { mutableStateOf(false) }
    val done = remember(id) { mutableStateOf<Done?>(null) }
    // Changing this refetches the card; it is handed to undoEdit along with done and error.
    val round = remember(id) { mutableIntStateOf(0) }
    LaunchedEffect(id, round.intValue) {
        // A fresh first page replaces the card and drops the appended records, so pages are not
        // duplicated after a reload.
        runCatching { Connectome.engram(client, spot.machineId, spot.key, id) }
            .onSuccess { card = it; next.value = it.next; more.value = emptyList() }
            .onFailure { error.value = failText(it) }
    }
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp).verticalScroll(rememberScrollState())) {
            val c = card
            if (c != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EngramBadge(c.kind, 40.dp)
                    Column(Modifier.padding(start = 12.dp)) {
                        AppText(c.name, style = MaterialTheme.typography.titleLarge)
                        AppText("${c.kind.one} · записей: ${c.total}", style = quietStyle())
                    }
                }
                if (c.summary.isNotBlank()) TextBlock(c.summary)
                // Appears after a share finishes and offers to undo that edit.
                done.value?.let { d ->
                    Notice(d.summary)
                    TextButton({ scope.launch { undoEdit(client, d.spot.machineId, d.spot.key, d, done, round, error) } }) { AppText("Отменить") }
                }
                TextButton({ sharing = true }) { EngramSheetSingletons.shareText() }
                // The first page's records come first, followed by every page appended later.
                Group("Записи") { (c.records + more.value).forEach { r -> ItemRow(r.text, r.day) } }
                if (next.value != null) {
                    // Disabled while busy, so a page request cannot overlap the one in flight.
                    TextButton(EngramLoadMoreAction(scope, next, busy, client, spot, id, more, error), enabled = !busy.value,
                        content = EngramSheetSingletons.moreRecordsText)
                }
            } else if (error.value == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            // Shown below the card as well, so a failed page load keeps the earlier records
            // visible.
            error.value?.let { Notice(it, true) }
        }
    }
    // Needs a loaded card; on success it stores the edit id and summary that the undo button uses.
    card?.takeIf { sharing }?.let { c -> ShareSheet(client, spot, c, { _, out -> sharing = false; done.value = Done(spot, out.editId, out.summary) }) { sharing = false } }
}

/**
 * A Connectome.Failed message is shown as it is; other errors go through ErrorText with a fallback
 * text.
 */
private fun failText(e: Throwable) = (e as? Connectome.Failed)?.message ?: ErrorText.of(e, "компьютер не ответил")

/** Следующая порция записей карточки с курсора [next]; пока идёт одна, вторая не начинается. */
internal fun loadMore(
    scope: CoroutineScope,
    next: MutableState<Int?>,
    busy: MutableState<Boolean>,
    client: HappierClient?,
    spot: ConnectomeSpot,
    id: String,
    more: MutableState<List<Connectome.Record>>,
    error: MutableState<String?>,
) {
    // No cursor means no further pages, so the call does nothing.
    val cursor = next.value ?: return
    if (busy.value || client == null) return
    // Set before launching, so a second tap in the same frame returns at the check above.
    busy.value = true
    scope.launch {
        // With next at 20 this asks from cursor 20. Success appends the records and stores the new
        // cursor, while failure leaves next at 20, so a retry asks for the same page.
        runCatching { Connectome.engram(client, spot.machineId, spot.key, id, cursor) }
            .onSuccess { more.value += it.records; next.value = it.next; error.value = null }
            .onFailure { error.value = failText(it) }
        // Reset after either outcome, which enables the button again.
        busy.value = false
    }
}
