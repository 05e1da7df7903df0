package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Maps a lazy-list index to the content type of the pending item at that index. */
class PendingQueueContentTypeLambda(
    private val contentType: (PendingItem) -> Any?,
    private val items: List<PendingItem>,
) : (Int) -> Any? {
    /**
     * Same index range as the key lambda; a null content type is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
