package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/** ChatRevival's fetchRows read from the given seq, up to 200 rows. */

internal class ChatRevivalFetchRows(private val client: HappierClient) : suspend (String, Long) -> Pair<List<com.zenmerex.app.core.model.RawMessage>, Boolean> {
    /**
     * seq is passed as fetchRows' second argument, and each call asks for at most 200 rows.
     */
    override suspend operator fun invoke(sessionId: String, seq: Long): Pair<List<RawMessage>, Boolean> = client.fetchRows(sessionId, seq, limit = 200)
}
