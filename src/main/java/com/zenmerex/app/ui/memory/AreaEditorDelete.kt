/*
 * Deletes the area held in idState from this block, then calls onDone with no area and no block.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Удалить выбранный раздел и вызвать onDone без раздела и связки. */
internal class AreaEditorDelete(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    private val idState: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // idState must hold an id here; a null value throws before the request is made.
        MemoryBlocks.deleteArea(client, block.machineId, block.id, idState.value!!)
        onDone(null, null)
    }
}
