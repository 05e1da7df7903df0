/*
 * Applies the key function to the session at a list index; out-of-range indexes throw.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

private class SessionItemKeyAlt(
    private val key: (SessionInfo) -> Any,
    private val items: List<SessionInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
