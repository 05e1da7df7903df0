/*
 * Turns a chat item into a no-argument forward callback; each invocation rebuilds the ForwardRef
 * via forwardOf from the captured contents, title and controller, then hands it to setForwardRef.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

private class ForwardRefAction(private val item: ChatItem, private val messageContents: SessionMessageContents, private val forwarding: MutableState<ForwardRef?>, private val sourceTitle: String, private val controller: ChatController) : () -> Unit {
    override fun invoke() {
        setForwardRef(forwarding, forwardOf(messageContents, sourceTitle, controller, item))
    }
}
