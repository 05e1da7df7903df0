/*
 * Produces the playable sound items for a chat's messages by delegating to `peopleChatSounds` with
 * values captured at construction. `isGroup`, `members` and the name lookups are passed along, so
 * the builder has sender information available.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient

internal class PlayItemsProvider(
    private val messages: List<People.Message>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val sessionId: String,
    private val peerName: String,
    private val isGroup: Boolean,
    private val members: List<People.Member>,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
) : () -> List<PlayItem> {
    /**
     * Nothing is cached, so each call rebuilds the list. `me` and `names` are passed as State
     * holders rather than values, leaving it to `peopleChatSounds` to read them.
     */
    override fun invoke(): List<PlayItem> =
        peopleChatSounds(
            messages = messages,
            messageContents = messageContents,
            client = client,
            sessionId = sessionId,
            peerName = peerName,
            isGroup = isGroup,
            members = members,
            me = me,
            names = names,
        )
}
