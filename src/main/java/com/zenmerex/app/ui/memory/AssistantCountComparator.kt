/*
 * Sorts memory blocks by how many assistants' sessions belong to each block's machine; equal
 * counts compare as equal, and each comparison rescans the whole assistant list.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks.Block

/**
 * Both counts match assistants by session machineId, so a block on a machine with no assistants
 * counts zero and sorts last.
 */
private class AssistantCountComparator(private val assistants: List<Assistants.Assistant>) : Comparator<Block> {
    // Blocks whose machine has more assistants come first.
    override fun compare(a: Block, b: Block): Int =
        compareValues(assistants.count { it.session.machineId == b.machineId }, assistants.count { it.session.machineId == a.machineId })
}
