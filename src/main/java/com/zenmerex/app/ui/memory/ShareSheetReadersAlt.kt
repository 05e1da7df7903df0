/*
 * Two share-sheet helpers: one shows the reader list with a callback that adds or removes a key
 * from the current selection, and the other hands the send action to ShareSheetSend with the
 * chosen sensitive list.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

@Composable
private fun shareSheetReadersContent(
    list: List<Assistants.Assistant>,
    set: Set<String>,
    state: MutableState<Boolean>,
    state1: MutableState<Set<String>>,
    group: ColumnScope
) {
    // Readers are enabled only when ShareSheetLambda13(state) is false.
    val enabled = !ShareSheetLambda13(state)
    // Keyed on set, so the lambda is rebuilt for each new selection; for example, toggling "b" on
    // over {"a"} gives {"a","b"} and toggling "a" off gives {}.
    val function: (String, Boolean) -> Unit = remember(set) {
        { key: String, on: Boolean ->
            val updated = if (on) set + key else set - key
            ShareSheetLambda8(state1, updated)
        }
    }
    Readers(list, set, enabled, function)
}

private fun shareSheetSendActionAt(
    entity: Connectome.Card.Entity,
    state: MutableState<List<String>?>,
    scope: CoroutineScope,
    state1: MutableState<Set<String>>,
    state2: MutableState<String>,
    set: Set<String>,
    list: List<Assistants.Assistant>,
    block: MemoryBlocks.Block,
    client: HappierClient,
    spot: ConnectomeSpot,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Boolean>,
    function: (String, Boolean) -> Unit
) {
    // Without an explicit override, the entity's own sensitive list is sent.
    val sensitiveOverride = ShareSheetLambda10(state)
    // Only null falls back to entity.sensitive; an empty override list is still sent as-is.
    ShareSheetSend(
        scope, state1, state2, set, list, block, client, spot, entity, state3, state4, state5, function,
        state, sensitiveOverride ?: entity.sensitive
    )
}
