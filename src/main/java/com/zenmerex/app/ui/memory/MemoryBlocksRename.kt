/*
 * Renames the block on its machine, then increments roundState, which Compose readers observe as a
 * change.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Переименовать связку и увеличить счётчик round. */
internal class MemoryBlocksRename(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val roundState: MutableIntState,
) : suspend (String) -> Unit {
    override suspend fun invoke(t: String) {
        MemoryBlocks.rename(client, block.machineId, block.id, t)
        // Runs only after rename returns, so a thrown error leaves the counter unchanged.
        roundState.intValue = roundState.intValue + 1
    }
}
