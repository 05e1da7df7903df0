/*
 * Adapts the live client's held state to the people-search source interface. Chat lists, single
 * sessions, the current user's id and deletion floors are read from the client's current values on
 * every call, and removal checks go to its message-change tracker. The class keeps no state beyond
 * its two references, so each call reflects the latest client state.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.people.PeopleSearch

// People search source backed by the state the live client already holds,
// plus the decrypted-page fetch search walks history with.
internal class HappierClientPeopleSource(
    private val people: People,
    private val client: HappierClient,
) : PeopleSearch.Source {
    override fun chats(): List<SessionInfo> =
        people.listedChats(client._sessions.value.values, client._settings.value, client._me.value?.id)
    override fun shown(): List<SessionInfo> =
        people.visibleChats(client._sessions.value.values, client._settings.value)
    override fun session(id: String): SessionInfo? = client._sessions.value[id]
    /**
     * Chats count as known only once the initial load has cleared to null and settings are
     * present.
     */
    override fun chatsKnown(): Boolean = client._initialLoad.value == null && client._settings.value != null
    override fun myId(): String? = client._me.value?.id
    /**
     * Keeps only each deleted entry's upTo value, under the same key.
     */
    override fun floors(): Map<String, Long> =
        people.deleted(client._settings.value).mapValues { it.value.upTo }
    override fun gone(chat: String, id: String, localId: String?): Boolean =
        client.messageChanges.isGone(chat, id, localId)
    override fun confirmedGone(chat: String, id: String, localId: String?): Boolean =
        client.messageChanges.isConfirmedGone(chat, id, localId)
    // Only a message whose trust resolves to Bad is rejected.
    override fun trusted(s: SessionInfo): (RawMessage) -> Boolean {
        // The directory and chat id are resolved once here and captured by the returned predicate,
        // which reuses them for every message.
        val dir = client.peopleDirectory(s)
        val chatId = PeopleKeys.chatIdOf(s.metadata, dir)
        return { PeopleKeys.trust(it, dir, chatId) != PeopleKeys.Trust.Bad }
    }
    override suspend fun page(chat: String, beforeSeq: Long, limit: Int): PeopleSearch.Page {
        val raw = client.historyPage(chat, beforeSeq, null, limit, true)
        // Rows that fail to decrypt are skipped.
        val messages = raw.rows.mapNotNull { client.decryptRow(chat, it, false, false) }
        // hasMore is copied from the raw page, so a page whose rows all fail to decrypt can be
        // empty yet still report more.
        return PeopleSearch.Page(messages, raw.hasMore)
    }
}
