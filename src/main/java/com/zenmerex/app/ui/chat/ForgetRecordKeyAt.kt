package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

/** Maps a row index to its key — [key] applied to the row's record. */
private class ForgetRecordKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<ForgetMemory.Record>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, so the row count must come from this list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
