package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxModel

/**
 * Always returns null, but an index outside items still throws.
 */
class IndexedNoContentType(
    private val items: List<InboxModel.Failure>,
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? {
        // The item is read only for the index bounds check.
        items[index]
        return null
    }
}
