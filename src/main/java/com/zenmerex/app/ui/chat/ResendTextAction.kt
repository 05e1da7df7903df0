/*
 * A callback that hands the user message's text to controller.resend.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

/** Повторно отправить текст сообщения. */
internal class ResendTextAction(private val controller: ChatController, private val item: ChatItem) : (() -> Unit
) {
    override fun invoke() = resendText()

    private fun resendText() {
        // The cast requires a ChatItem.User; any other item type throws ClassCastException.
        controller.resend((item as ChatItem.User).text)
    }
}
