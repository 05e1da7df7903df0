/*
 * Maps an index to a key by applying key to the session at that index.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

class ItemKeyAt(
    private val key: (SessionInfo) -> Any,
    private val items: List<SessionInfo>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
