package com.zenmerex.app.core.people

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Watches the conversations the user deleted (hidden) and brings one back
 * once a new message arrives after the point it was deleted up to.
 *
 * Every time the sessions or the settings change, `pass` runs over the
 * deleted records. It tracks how far it has checked each conversation (by
 * sequence number), so a conversation whose sequence hasn't moved since the
 * last check is skipped without fetching anything.
 *
 * Fetching messages and restoring a conversation go through the injected
 * lambdas.
 */
class ChatRevival(
    private val fetch: suspend (chatId: String, afterSeq: Long) -> Pair<List<RawMessage>, Boolean>,
    private val bringBack: suspend (chatId: String, wipedThrough: Long) -> Unit,
) {
    // The highest sequence each deleted conversation has been checked
    // through without bringing it back.
    private val checked = ConcurrentHashMap<String, Long>()

    fun start(scope: CoroutineScope, sessions: Flow<Map<String, SessionInfo>>, settings: Flow<JsonObject>) {
        scope.launch {
            // Emits only once both flows have produced a value, then on every change of either.
            sessions.combine(settings) { s, cfg -> s to cfg }
                .collect { (s, cfg) -> runCatching { pass(s, cfg) }.onFailure { AppLog.w(TAG, "revival pass", it) } }
        }
    }

    suspend fun pass(sessions: Map<String, SessionInfo>, settings: JsonObject) {
        val deleted = People.deleted(settings)
        for ((chatId, record) in deleted) {
            if (!record.hidden) continue
            val info = sessions[chatId] ?: continue
            if (info.seq <= record.upTo) continue
            // Already checked this conversation through this seq and there's
            // nothing new since.
            if ((checked[chatId] ?: Long.MIN_VALUE) >= info.seq) continue
            // A conversation with a blocked member stays hidden.
            if (People.members(info.metadata).any { People.isBlocked(it, settings) }) continue
            // Resume from wherever the last check got to, or from the delete
            // point if nothing has been checked yet.
            val after = maxOf(record.upTo, checked[chatId] ?: Long.MIN_VALUE)
            val wipedThrough = record.upTo
            // Paging starts at after, but messages are still judged against the delete point.
            val revive = hasNewMessage(chatId, wipedThrough, after = after)
            if (revive) {
                // Dropping progress makes any later check start again from record.upTo.
                checked.remove(chatId)
                bringBack(chatId, record.upTo)
            } else {
                // Stores the session seq, not the last fetched seq, so with upTo 10 and seq 15 the
                // conversation is skipped until its seq exceeds 15.
                checked[chatId] = info.seq
            }
        }
    }

    /**
     * Pages through the conversation's messages after [after], one page at a
     * time, and stops as soon as a page holds a message that brings the
     * conversation back, or when there are no more pages.
     */
    suspend fun hasNewMessage(sessionId: String, upTo: Long, after: Long = upTo): Boolean {
        var cursor = after
        while (true) {
            val (page, hasMore) = fetch(sessionId, cursor)
            if (People.bringsBack(page, upTo)) return true
            // An empty page ends the search even when hasMore is set, since the cursor could not
            // advance past it.
            val last = page.maxOfOrNull { it.seq } ?: return false
            if (!hasMore) return false
            // The next page starts after the highest seq seen; a page ending at seq 42 fetches
            // after 42.
            cursor = last
        }
    }

    private companion object { const val TAG = "ChatRevival" }
}
