package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Maps a lazy-list index to the key of the pending item at that index. */
class PendingQueueKeyLambda(
    private val key: (PendingItem) -> Any,
    private val items: List<PendingItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless index is in 0 until items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
