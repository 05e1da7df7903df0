/*
 * Maps an index to a content type by applying contentType to the session found there.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

class ItemContentTypeAt(
    private val contentType: (SessionInfo) -> Any?,
    private val items: List<SessionInfo>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
