package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks

/**
 * An edit of an own area: the whole [block], the [area] it targets (`null` while adding), the
 * parts to start from and an optional name.
 */
data class AreaEdit(
    val block: MemoryBlocks.Block,
    val area: MemoryBlocks.OwnArea?,
    val start: List<MemoryBlocks.Part> = emptyList(),
    val name: String? = null,
)
