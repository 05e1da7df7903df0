/*
 * Deletes a pending item by its localId, with the client call passed as a block to
 * PendingDelivery.explainDelete.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun explainPendingDelete(
    client: HappierClient,
    sessionId: String,
    item: PendingItem,
) {
    PendingDelivery.explainDelete {
        client.deletePending(sessionId, item.localId)
    }
}
