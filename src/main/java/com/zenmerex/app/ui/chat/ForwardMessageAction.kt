/*
 * Binds forwarding of one chat item to a no-argument callback: each call builds a ForwardRef with
 * forwardOf and stores it into forwarding through setForwardRef.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

private class ForwardMessageAction(private val item: ChatItem, private val messageContents: SessionMessageContents, private val sourceTitle: String, private val controller: ChatController, private val forwarding: MutableState<ForwardRef?>) : () -> Unit {
    override fun invoke() {
        setForwardRef(forwarding, forwardOf(messageContents, sourceTitle, controller, item))
    }
}
