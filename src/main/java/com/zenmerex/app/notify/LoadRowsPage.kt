package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

/**
 * A page of up to [limit] rows before [seq].
 */
suspend fun loadRowsPage(
    client: HappierClient, sessionId: String, seq: Long, limit: Int,
): Pair<List<RawMessage>, Boolean> = client.fetchRows(sessionId, beforeSeq = seq, limit = limit)
