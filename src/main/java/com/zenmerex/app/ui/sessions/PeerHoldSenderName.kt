/*
 * Gets a sender name for a hold by passing it and the latest session map to PeerHolds.senderName
 * on every call.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds

class PeerHoldSenderName(
    private val sessions: State<Map<String, SessionInfo>>,
) : (PeerHolds.Hold) -> String {
    override fun invoke(h: PeerHolds.Hold) = PeerHolds.senderName(h, sessions.value)
}
