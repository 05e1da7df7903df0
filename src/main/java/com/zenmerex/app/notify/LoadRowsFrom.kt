package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

/**
 * Up to 200 rows after [seq].
 */
suspend fun loadRowsFrom(
    client: HappierClient, sessionId: String, seq: Long,
): Pair<List<RawMessage>, Boolean> =
    client.fetchRows(sessionId, afterSeq = seq, limit = 200)
