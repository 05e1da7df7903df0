package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.HappierClient

/**
 * Resolves the row a reply points at: first from the current rows by id,
 * otherwise by fetching the rows around its seq from the server.
 */
suspend fun findReplyTarget(
    client: HappierClient, sessionId: String, ref: ReplyRef,
): RawMessage? {
    val fetched = ref.id?.let { client.currentPeopleRow(sessionId, it) }
    if (fetched != null) return fetched
    val seq = ref.seq ?: return null
    // Starts one below seq so the target's own row can fall in the three-row window; for example,
    // seq 10 asks for rows after 9.
    val (rows, _) = client.fetchRows(sessionId, afterSeq = seq - 1, limit = 3)
    return rows.firstOrNull { row ->
        (ref.id != null && row.id == ref.id) || (ref.localId != null && row.localId == ref.localId)
    }
}
