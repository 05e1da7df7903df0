/*
 * Turns an index into a list key by passing the index and its failure to key.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxModel

class IndexedItemKeyAt(
    private val key: (Int, InboxModel.Failure) -> Any,
    private val items: List<InboxModel.Failure>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
