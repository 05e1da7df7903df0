/*
 * Shared-memory page helpers: thin readers and setters over Compose state holders, a launcher for
 * background save actions, a title lookup for a block's machine, and a scrollable column that
 * hosts the page content. runAction marks busy before launching, then either bumps the round
 * counter or records an error text, and clears busy last.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantGroups
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsPageColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reader returns the holder's current value, so a call inside a composable subscribes it to
 * that holder.
 */
private fun readBlocks(state: MutableState<List<MemoryBlocks.Block>>) = state.value

private fun readText(state: MutableState<String>) = state.value

internal fun readRound(state: MutableIntState) = state.intValue

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraft(state: MutableState<Triple<MemoryBlocks.Block, String, String>?>) = state.value

private fun readAreaEdit(state: MutableState<AreaEdit>) = state.value

private fun readDelete(state: MutableState<Pair<MemoryBlocks.Block, String>?>) = state.value

private fun readConfirm(state: MutableState<Boolean>) = state.value

private fun setConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Runs the action in the background: bumps the round on success, shows the error text on failure.
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    error: MutableState<String>,
    action: suspend () -> Unit,
) {
    // Set before launching, so the busy flag is already true when runAction returns.
    setBusy(busy, true)
    scope.launch {
        // On success the round goes up by one, for example 3 becomes 4.
        runCatching { action() }
            .onSuccess { setRound(round, readRound(round) + 1) }
            .onFailure { cause ->
                val text = (cause as? Connectome.Failed)?.message ?: ErrorText.of(cause, "не сохранилось")
                setError(error, text)
            }
        // Runs after either branch, so busy is reset whether the action succeeded or failed.
        setBusy(busy, false)
    }
}

/**
 * The lambda looks up the block's machine id in the client's current machines map and yields its
 * host, or null when the id is absent.
 */
private fun computerTitle(
    list: List<Assistants.Assistant>,
    client: HappierClient,
    block: MemoryBlocks.Block,
): String = AssistantGroups.machineTitle(block.machineId, { id -> client.machines.value[id]?.host }, list)

@Composable
private fun memoryPageBar(function: () -> Unit) = PageBar(title = "Общая память", onBack = function, glass = true)

@Composable
internal fun memoryBlocksColumn(
    state: ScrollState,
    list: List<Assistants.Assistant>,
    scope: CoroutineScope,
    client: HappierClient,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<Triple<MemoryBlocks.Block, String, String>?>,
    state4: MutableIntState,
    blocks: List<MemoryBlocks.Block>,
    i: Int,
    function: suspend () -> Unit,
    state5: MutableState<AreaEdit>,
    state6: MutableState<Boolean>,
) = SettingsPageColumn(scroll = state) {
    // Passes every parameter through in the same order, inside a column scrolled by state.
    memoryBlocksContent(list, scope, client, state1, state2, state3, state4, blocks, i, function, state5, state6)
}
