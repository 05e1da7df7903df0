/*
 * Turns a hold-and-decision callback into an InboxScreenRun of AnswerHeldAction. The same client,
 * feed, scope and busy and error states are reused for every call.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

class AnswerHeldHandler(
    private val client: HappierClient,
    private val s: SessionInfo,
    private val feed: InboxFeed,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
) : (PeerHolds.Hold, Boolean) -> Unit {
    override fun invoke(h: PeerHolds.Hold, approve: Boolean) {
        // The hold key is passed as the run's key, the same key the action later resolves under
        // its peer: prefix.
        InboxScreenRun(scope, busy, error, h.key, AnswerHeldAction(client, s, h, approve, feed))
    }
}
