/*
 * Turns a chat search hit into a FoundLook. It does this by passing the hit to foundLook together
 * with the session, peer, profile, names, settings and client captured at construction.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FoundLook

import kotlinx.serialization.json.JsonObject

/** Строит FoundLook для найденного в чате сообщения. */
internal class FoundLookSearch(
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
     * The State holders go to foundLook as holders rather than values, so each hit is built from
     * what they hold at that moment.
     */
    override fun invoke(hit: ChatSearch.Hit): FoundLook = foundLook(session, peerName, isGroup, me, names, settings, client, peer, sessionId, hit)
}
