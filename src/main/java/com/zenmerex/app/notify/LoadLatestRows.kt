package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

/** The latest [limit] raw rows of [sessionId]. */
suspend fun loadLatestRows(client: HappierClient, sessionId: String, limit: Int): List<RawMessage> =
    client.fetchLatestRows(sessionId, limit)
