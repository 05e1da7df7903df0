package com.zenmerex.app.ui.chat

/** Wires a tap on a label to open session [sid]'s chat. */
internal class OpenSessionAction(private val onOpenSession: (String) -> Unit, private val sid: String) : () -> Unit {
    /**
     * sid is fixed when the action is built, so every tap opens that session.
     */
    override fun invoke() = onOpenSession(sid)
}
