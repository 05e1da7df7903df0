package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.memory.MemoryBlocks.Block
import com.zenmerex.app.core.sync.HappierClient

/**
 * Adding a key already in on, or removing one not in it, leaves the set unchanged.
 */
private suspend fun toggleReader(
    client: HappierClient,
    block: Block,
    yes: Boolean,
    on: Set<String>,
    key: String,
    shown: Set<String>
) {
    // Adds or removes one reader, then writes the block's reader list back.
    MemoryBlocks.setReaders(client, block.machineId, block.id, block.readersWith(if (yes) on + key else on - key, shown))
}
