package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.peers.PeerHolds

/** Кандидат на доверие: [trust], заголовок, подзаголовок и признак ассистента. */
internal data class PeerTrustCandidate(
    val trust: PeerHolds.Trust, val title: String, val subtitle: String?, val assistant: Boolean,
)
