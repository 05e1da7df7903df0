/*
 * Adapts a search hit into a FoundLook by binding one chat's fixed context once, so that search
 * code holding only a (ChatSearch.Hit) -> FoundLook can produce results; each call forwards that
 * bound context plus the hit to peopleChatFoundLook.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FoundLook

import kotlinx.serialization.json.JsonObject

/**
 * Resolves a search hit into its [FoundLook] with the chat's session, names and settings.
 */
internal class FoundLookFunction(
    private val session: SessionInfo,
    private val peerName: String,
    private val isGroup: Boolean,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
    private val settings: State<JsonObject>,
    private val client: HappierClient,
    private val peer: People.Member,
    private val sessionId: String,
) : (ChatSearch.Hit) -> FoundLook {
    /**
     * Every hit reuses the same bound arguments; me, names and settings are passed as the State
     * holders themselves, not their current values.
     */
    override fun invoke(hit: ChatSearch.Hit): FoundLook = peopleChatFoundLook(
        session = session, peerName = peerName, isGroup = isGroup,
        me = me, names = names, settings = settings, client = client,
        peer = peer, sessionId = sessionId, hit = hit,
    )
}
