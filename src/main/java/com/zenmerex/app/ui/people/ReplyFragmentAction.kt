/*
 * Builds a reply to a message that quotes only a chosen fragment rather than the whole message.
 * The reference comes from refOf using the message's contents, members, peer name and name
 * lookups. Its excerpt is then replaced, and the result goes to reply with the scope, reply state
 * and focus requester.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.CoroutineScope

/** Reply to the message, quoting the given fragment. */
private class ReplyFragmentAction(
    private val m: People.Message,
    private val messageContents: SessionMessageContents,
    private val members: List<People.Member>,
    private val peerName: String,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>?>,
    private val scope: CoroutineScope,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The base reference is built from the whole message first, and only its excerpt is
        // swapped afterwards.
        val ref = refOf(
            messageContents,
            members,
            peerName,
            me,
            names,
            m,
        )
        // Uses Replies.excerpt's result unless it is blank. In that case the raw fragment is
        // trimmed and cut to 300 characters, so a 500-character fragment keeps only its first 300
        // trimmed characters.
        val fragment = Replies.excerpt(it).ifBlank { it.trim().take(300) }
        reply(
            scope,
            replyTo,
            field,
            ref.copy(excerpt = fragment),
        )
    }
}
