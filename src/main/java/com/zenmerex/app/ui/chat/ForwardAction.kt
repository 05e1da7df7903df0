/*
 * Turns a chat item into a no-argument forward callback: each call builds a forward reference from
 * the item and message contents, then stores it in the shared forwarding state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

/** Wires the row's forward action to stage [item] for forwarding. */
private class ForwardAction(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents,
    private val forwarding: MutableState<ForwardRef?>,
    private val sourceTitle: String,
    private val controller: com.zenmerex.app.ui.chat.ChatController,
) : () -> Unit {
    /**
     * The reference is built on every call rather than once at construction.
     */
    override fun invoke() = chatScreenBodySetForwarding(
        forwarding,
        chatScreenBodyForwardOf(messageContents, sourceTitle, controller, item),
    )
}
