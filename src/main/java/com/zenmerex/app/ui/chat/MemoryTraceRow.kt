package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient

/** A memory trace in the chat: a recall or a check as its plate, a context as its card; the account's memory trace
 *  setting ([MemoryTraces.settingsOf]) adds the details and the votes on the finds. */
@Composable
internal fun MemoryTraceRow(item: ChatItem.MemoryTrace, client: HappierClient, ui: ChatScreenUi) {
    val memoryTrace = MemoryTraces.settingsOf(client.accountSettings.collectAsState().value)
    val openMemory = remember(ui) { OpenMemoryAction(ui) }
    when (val trace = item.trace) {
        is MemoryTraces.Recall -> RecallPlate(
            item, trace, detail = memoryTrace.on, view = memoryTrace.view,
            votes = client.memoryVotes.items.collectAsState().value.mapValues { it.value.item },
            onOpenMemory = openMemory,
            onVote = remember(client, trace) { MemoryVoteAction(client, trace) },
        )
        is MemoryTraces.Check -> CheckPlate(item, trace)
        is MemoryTraces.Context -> MemoryTraceCard(item, trace, view = memoryTrace.view, onOpenMemory = openMemory)
    }
}
