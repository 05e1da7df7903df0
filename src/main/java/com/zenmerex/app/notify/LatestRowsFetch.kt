package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

/**
 * Fetches the latest rows of a session through the client.
 */
internal class LatestRowsFetch(private val client: HappierClient) :
    suspend (String, Int) -> List<RawMessage> {
    /**
     * Passes sessionId and limit through unchanged and returns the client's rows as they come.
     */
    override suspend fun invoke(sessionId: String, limit: Int): List<RawMessage> =
        client.fetchLatestRows(sessionId, limit)
}
