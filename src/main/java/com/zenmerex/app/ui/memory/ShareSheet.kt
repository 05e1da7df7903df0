/*
 * Shows a sheet for sharing a connectome entity card into a memory block on the spot's machine.
 * When the machine changes, it loads that machine's blocks and the card's sensitivity needs. From
 * the remembered state it derives the sensitive tags, the selected block and the reader set.
 * ShareSheetContent renders this state and writes back into it.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet

@Composable
fun ShareSheet(
    client: HappierClient,
    spot: ConnectomeSpot,
    card: Connectome.Card.Entity,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means still loading; a failed load sets an empty list, so loading ends either way.
    val blocks = remember { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    val chosen = remember { mutableStateOf<String?>(null) }
    // Stays null until the user picks readers, so the default below applies.
    val shared = remember { mutableStateOf<Set<String>?>(null) }
    val needs = remember { mutableStateOf<List<String>?>(null) }
    val dismissed = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val assistants = remember(spot.machineId) { assistantsOn(client, spot.machineId) }

    // Keyed on machineId, so both loads rerun for a new machine; the needs load runs after the
    // list load, even if that failed.
    LaunchedEffect(spot.machineId) {
        runCatching { MemoryBlocks.list(client, spot.machineId) }
            .onSuccess { list ->
                blocks.value = list
                // Preselect the block with the most readers.
                chosen.value = list.maxByOrNull { it.readers.size }?.id
            }
            .onFailure { e ->
                blocks.value = emptyList()
                // Only connectome failures carry a message fit for the user.
                error.value = e.message?.takeIf { e is Connectome.Failed }
                    ?: ErrorText.of(e, "\u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b")
            }
        // A failed lookup leaves null, so card.sensitive is used instead.
        needs.value = runCatching {
            MemoryBlocks.needs(client, spot.machineId, spot.key, card.id)
        }.getOrNull()
    }

    // Server needs take priority over the card's own tags, and one tag value is always dropped.
    val sensitive = (needs.value ?: card.sensitive)
        .filter { it != "\u043b\u0438\u0447\u043d\u043e\u0435" }
    // Null while loading, when nothing is chosen, or when the chosen id is not in the list.
    val block = blocks.value?.firstOrNull { it.id == chosen.value }
    // Without an explicit choice, default to the assistants already reading the block, else this spot.
    val readers = shared.value
        ?: block?.let { b ->
            assistants.mapNotNull { Assistants.avatarKey(it.session) }
                .filter { b.readBy(it) }
                .toSet()
        }
        ?: setOf(spot.key)

    AdaptiveSheet({
        // Set before onDismiss, so the flag is already true when the callback runs.
        dismissed.value = true
        onDismiss()
    }) {
        // The mutable holders themselves are passed, so writes to chosen or shared recompose this
        // function and recompute block and readers.
        ShareSheetContent(
            card,
            assistants,
            sensitive,
            blocks,
            chosen,
            shared,
            readers,
            dismissed,
            needs,
            error,
            onDismiss,
            scope,
            block,
            client,
            spot,
            onShared,
        )
    }
}
