package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SenderRef

/** Wires a tap on [from]'s label to open that session's chat. */
private class OpenFromSessionAction(
    private val onOpenSession: (String) -> Unit,
    private val from: SenderRef,
) : () -> Unit {
    /**
     * Opens from.sessionId exactly as it was stored when the action was built.
     */
    override fun invoke() = onOpenSession(from.sessionId)
}
