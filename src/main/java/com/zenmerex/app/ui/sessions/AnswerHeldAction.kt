/*
 * Sends the approve or reject answer for one held peer item, then resolves the matching inbox feed
 * entry with a label picked by approve.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient

class AnswerHeldAction(
    private val client: HappierClient,
    private val s: SessionInfo,
    private val h: PeerHolds.Hold,
    private val approve: Boolean,
    private val feed: InboxFeed,
) : suspend () -> Unit {
    override suspend fun invoke() {
        answerHeld(client, s.id, h.key, approve)
        // Runs only after answerHeld returns, so a thrown error leaves the entry unresolved; its
        // id is the hold key with a peer: prefix.
        feed.resolve(s.id, "peer:" + h.key, if (approve) "Принято" else "Отклонено")
    }
}
