package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** How many rows each chat holds past the one its reader last viewed. */
class UnreadCounter(client: HappierClient) {
    private val seeded = MutableStateFlow<Map<String, Int>?>(null)

    /** Unread rows by session id; a chat never viewed has no count. */
    val counts: StateFlow<Map<String, Int>> = combine(client.sessions, seeded) { sessions, seed ->
        seed ?: sessions.values.mapNotNull { s -> s.lastViewedSessionSeq?.let { s.id to (s.seq - it).coerceAtLeast(0L).toInt() } }.toMap()
    }.stateIn(client.scope, SharingStarted.Eagerly, emptyMap())

    /** Fixed counts for the preview (demo) account. */
    fun seedPreview(counts: Map<String, Int>) {
        seeded.value = counts
    }

    companion object {
        /** Unread by the count when there is one, else by the session's own marks. */
        fun unread(session: SessionInfo, counts: Map<String, Int>): Boolean =
            counts[session.id]?.let { it > 0 } ?: session.unread

        /** The badge text: the count (99+ past 99), empty when unread without a count, `null` when read. */
        fun badge(unread: Boolean, count: Int?): String? = when {
            !unread -> null
            count == null || count <= 0 -> ""
            count > 99 -> "99+"
            else -> count.toString()
        }
    }
}
