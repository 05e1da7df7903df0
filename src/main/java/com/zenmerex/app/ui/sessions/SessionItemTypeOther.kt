/*
 * Returns the supplied function's content type, possibly null, for the session at an index.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

private class SessionItemTypeOther(
    private val contentType: (SessionInfo) -> Any?,
    private val items: List<SessionInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
