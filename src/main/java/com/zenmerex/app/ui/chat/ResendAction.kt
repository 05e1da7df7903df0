package com.zenmerex.app.ui.chat

/** Wires the row's resend to the controller. */
private class ResendAction(private val controller: com.zenmerex.app.ui.chat.ChatController) : (String) -> Unit {
    /**
     * The string goes straight to resend and is not checked here.
     */
    override fun invoke(text: String) = controller.resend(text)
}
