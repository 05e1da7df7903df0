/*
 * Sends an entity card into a memory block from the share sheet, keeping Compose state in step
 * with one launched coroutine. shareSheetSend sets the busy and error state at once, then in the
 * coroutine gets a target block, writes its readers to the server, copies the returned block into
 * the cached list, and shares the card. A Done result goes to onShared. A Sensitive result stores
 * its areas in needs, which a later call can pass back as confirm.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors of the share sheet and the coroutine that creates, updates and shares a memory block.
private fun getBlocks(state: MutableState<List<MemoryBlocks.Block>?>) = state.value
private fun getChosen(state: MutableState<String?>) = state.value
private fun getReaders(state: MutableState<Set<String>?>) = state.value
private fun getNeeds(state: MutableState<List<String>?>) = state.value
private fun getBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getError(state: MutableState<String?>) = state.value
private fun setError(state: MutableState<String?>, v: String?) { state.value = v }
private fun setBlocks(state: MutableState<List<MemoryBlocks.Block>?>, v: List<MemoryBlocks.Block>?) { state.value = v }
private fun setChosen(state: MutableState<String?>, v: String) { state.value = v }
private fun setReaders(state: MutableState<Set<String>?>, v: Set<String>?) { state.value = v }
private fun setNeeds(state: MutableState<List<String>?>, v: List<String>) { state.value = v }

internal fun shareSheetSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    on: Set<String>,
    assistants: List<Assistants.Assistant>,
    block: MemoryBlocks.Block?,
    client: HappierClient,
    spot: ConnectomeSpot,
    card: Connectome.Card.Entity,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    chosen: MutableState<String?>,
    readers: MutableState<Set<String>?>,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
    needs: MutableState<List<String>?>,
    confirm: List<String>,
) {
    // Busy is set before launching, so the sheet shows the send as pending at once; clearing the
    // error drops the message left by a previous attempt.
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        runCatching {
            // Only assistants whose session yields an avatar key contribute, and toSet removes
            // duplicates.
            val avatar = assistants.mapNotNull { Assistants.avatarKey(it.session) }.toSet()
            // Without a chosen block a new one is created first and selected.
            val target = block ?: MemoryBlocks.create(client, spot.machineId, "Мой коннектом").also {
                // The new block is appended to the cached list, or to an empty list if none is
                // loaded yet. It becomes the chosen block, and its pending readers start as on.
                setBlocks(blocks, (getBlocks(blocks) ?: emptyList()) + it); setChosen(chosen, it.id); setReaders(readers, on)
            }
            // The readers are written before sharing; readersWith merges the chosen readers with
            // the avatar keys.
            val withReaders = MemoryBlocks.setReaders(client, spot.machineId, target.id, target.readersWith(on, avatar))
            // Only the block with the matching id is replaced by the server's copy. Pending
            // readers are reset to null once they are stored.
            setBlocks(blocks, (getBlocks(blocks) ?: emptyList()).map { if (it.id == withReaders.id) withReaders else it }); setReaders(readers, null)
            // The share result is paired with the updated block so that onShared receives both.
            withReaders to MemoryBlocks.share(client, spot.machineId, target.id, spot.key, card.id, confirm)
        }.onSuccess { (b, out) ->
            when (out) {
                is MemoryBlocks.Shared.Done -> onShared(b, out)
                is MemoryBlocks.Shared.Sensitive -> setNeeds(needs, out.areas)
            }
        }.onFailure { e ->
            setError(error, (e as? Connectome.Failed)?.message ?: ErrorText.of(e, "не отправилось"))
        }
        // Busy is reset after either the success or the failure branch has run.
        setBusy(busy, false)
    }
}

private fun runIfNotBusy(action: () -> Unit, busy: MutableState<Boolean>) { if (!getBusy(busy)) action() }
