/*
 * Zero-argument action that opens the chat for the captured session's id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo

private class OpenChatAction(private val onOpenChat: (String) -> Unit, private val s: SessionInfo) : () -> Unit {
    override fun invoke() { onOpenChat(s.id) }
}
