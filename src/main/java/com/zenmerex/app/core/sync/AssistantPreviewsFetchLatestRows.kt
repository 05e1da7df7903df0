/*
 * Wraps HappierClient.fetchLatestRows as a suspend (sessionId, limit) function value that
 * AssistantPreviews can hold.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/** Reference to HappierClient.fetchLatestRows for AssistantPreviews. */

internal class AssistantPreviewsFetchLatestRows(private val receiver: HappierClient) : suspend (String, Int) -> List<com.zenmerex.app.core.model.RawMessage> {
    /**
     * Both arguments pass through unchanged, so the client alone decides row order and how the
     * limit is applied.
     */
    override suspend operator fun invoke(sessionId: String, limit: Int): List<RawMessage> = receiver.fetchLatestRows(sessionId, limit)
}
