/*
 * Calls onOpen with the session's id, wrapped as a no-argument callback.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

class OpenSessionAction(private val onOpen: (String) -> Unit, private val s: SessionInfo) : () -> Unit {
    override fun invoke() = onOpen(s.id)
}
