/*
 * Applies the content-type function to the session at a list index; the result may be null.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

private class SessionItemTypeAlt(
    private val contentType: (SessionInfo) -> Any?,
    private val items: List<SessionInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
