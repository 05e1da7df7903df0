package com.zenmerex.app.ui.chat

/** Wires a tap to open session [id]'s conversation. */
private class OpenIdAction(private val onOpenSession: (String) -> Unit, private val id: String) : () -> Unit {
    /**
     * id is captured when the action is built, so every tap opens that same session.
     */
    override fun invoke() = onOpenSession(id)
}
