/*
 * Returns the supplied function's key for the session at the given list index.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

private class SessionItemKeyOther(
    private val key: (SessionInfo) -> Any,
    private val items: List<SessionInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
