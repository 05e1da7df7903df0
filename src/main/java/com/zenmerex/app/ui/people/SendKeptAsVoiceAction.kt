/*
 * Binds sendKeptAsVoice as a no-argument callback to a dictator, a kept voice, the chat UI, the
 * session, the outbox and the reply reference.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.chat.Dictator

internal class SendKeptAsVoiceAction(
    private val dictator: Dictator,
    private val voice: KeptVoice,
    private val ui: PeopleChatUi,
    private val sessionId: String,
    private val outbox: PeopleOutbox,
    private val replyTo: MutableState<ReplyRef>,
) : () -> Unit {
    /**
     * replyTo is passed as the MutableState itself, so sendKeptAsVoice works with whatever reply
     * reference it holds when the callback runs.
     */
    override fun invoke() = sendKeptAsVoice(dictator, voice, ui, sessionId, outbox, replyTo)
}
