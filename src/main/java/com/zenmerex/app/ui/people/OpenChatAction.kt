/*
 * When run, this passes the assistant's session id to onOpenChat, and does nothing if that
 * callback is null.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants

private class OpenChatAction(
    private val onOpenChat: ((String) -> Unit)?,
    private val a: Assistants.Assistant,
) : () -> Unit {
    override fun invoke() {
        onOpenChat?.invoke(a.session.id)
    }
}
