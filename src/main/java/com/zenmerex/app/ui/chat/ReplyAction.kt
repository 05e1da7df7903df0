/*
 * Binds a fixed ReplyRef to a no-argument callback that passes it to controller.replyTo.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ReplyRef

private class ReplyAction(private val controller: ChatController, private val ref: ReplyRef) : () -> Unit {
    override fun invoke() {
        controller.replyTo(ref)
    }
}
