/*
 * Creates a block with a fixed default name on the first listed machine; machines must be
 * non-empty, since first() throws otherwise.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Создать связку на первом компьютере из списка. */
internal class MemoryBlocksCreateConnection(
    private val client: HappierClient,
    private val machines: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        MemoryBlocks.create(client, machines.first(), "Мой коннектом")
    }
}
