/*
 * Zero-argument action that passes the captured session's id to onOpenChat.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo

private class PinHandleOpenChat(private val onOpenChat: (String) -> Unit, private val s: SessionInfo) : () -> Unit {
    override fun invoke() = onOpenChat(s.id)
}
