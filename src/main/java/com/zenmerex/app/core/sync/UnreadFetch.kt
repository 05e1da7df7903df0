package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/** Fetches up to 200 rows of a chat after the given cursor. */
internal class UnreadFetch(private val client: HappierClient) {
    /**
     * Reads forward from the cursor and leaves the before bound null.
     */
    suspend operator fun invoke(s: String, cursor: Long): Pair<List<RawMessage>, Boolean> =
        client.fetchRows(s, cursor, null, 200)
}
