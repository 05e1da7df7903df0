package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/** AssistantPreviews' page read below [beforeSeq]; returns (rows, flag) as fetchRows does. */

internal class AssistantPreviewsFetchPage(private val client: HappierClient) : suspend (String, Long, Int) -> Pair<List<com.zenmerex.app.core.model.RawMessage>, Boolean> {
    /**
     * beforeSeq goes in as fetchRows' `before` argument, and the (rows, flag) pair comes back
     * unchanged.
     */
    override suspend operator fun invoke(sessionId: String, beforeSeq: Long, limit: Int): Pair<List<RawMessage>, Boolean> = client.fetchRows(sessionId, before = beforeSeq, limit = limit)
}
