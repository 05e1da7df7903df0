/*
 * Bundles one message and the chat's state into a no-argument action for replying. The quote
 * reference is built from the message contents, members, peer name, me and names. It is then
 * handed to peopleChatContentReply together with scope, replyTo and the focus requester. me and
 * names are held as State objects rather than plain values, so they can only be read when the
 * action runs.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People

import kotlinx.coroutines.CoroutineScope

/** Ответ на сообщение: собрать ссылку-цитату и передать её в reply. */
internal class ReplyAction(
    private val message: People.Message,
    private val messageContents: SessionMessageContents,
    private val members: List<People.Member>,
    private val peerName: String,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
    private val scope: CoroutineScope,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
) : () -> Unit {
    /**
     * The reference is rebuilt on every invocation, and nothing is cached between clicks.
     */
    override fun invoke() {
        peopleChatContentReply(scope, replyTo, field, peopleChatContentRefOf(messageContents, members, peerName, me, names, message))
    }
}
