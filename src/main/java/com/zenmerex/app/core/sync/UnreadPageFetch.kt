package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/**
 * Fetches one older page of a chat: up to [limit] rows before the given point.
 */
internal class UnreadPageFetch(private val client: HappierClient) {
    /**
     * Reads backward from before and leaves the after cursor null.
     */
    suspend operator fun invoke(s: String, before: Long, limit: Int): Pair<List<RawMessage>, Boolean> =
        client.fetchRows(s, null, before, limit)
}
