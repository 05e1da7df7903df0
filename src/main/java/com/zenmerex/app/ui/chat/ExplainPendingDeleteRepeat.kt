package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Runs the delete of [item] in session [sid] through [PendingDelivery.explainDelete],
 * which receives the delete as a deferred block.
 */
public suspend fun explainPendingDelete(
    client: HappierClient,
    sid: String,
    item: PendingItem,
) {
    // The remove call sits inside the lambda, so it runs only if and when explainDelete invokes
    // that block.
    PendingDelivery.explainDelete {
        client.removePending(sid = sid, localId = item.localId)
    }
}
