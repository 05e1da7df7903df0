/*
 * Builds a no-argument callback that reads one agent answer aloud by handing the chat, host,
 * controller, message contents, client and item to chatScreenBodySpeakAnswer.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient

/** Plays the agent's own [item] aloud. */
private class SpeakAnswerAction(
    private val item: ChatItem,
    private val displayChat: ChatRef,
    private val host: com.zenmerex.app.ui.chat.ChatScreenHost,
    private val controller: com.zenmerex.app.ui.chat.ChatController,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
) : () -> Unit {
    /**
     * The cast requires item to be ChatItem.AgentText; any other type throws ClassCastException
     * when the callback runs.
     */
    override fun invoke() = chatScreenBodySpeakAnswer(
        displayChat,
        host,
        controller,
        messageContents,
        client,
        item as ChatItem.AgentText,
    )
}
