package com.zenmerex.app.ui.chat

/** Wires the row's "edit again" to the controller. */
private class EditAgainAction(private val controller: com.zenmerex.app.ui.chat.ChatController) : (String) -> Unit {
    /**
     * The string goes straight to editAgain and is not checked here.
     */
    override fun invoke(text: String) = controller.editAgain(text)
}
