package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * "Dismiss": dismisses the delivery of the pending [item] of session [sid].
 */
public suspend fun dismissPendingDelivery(client: HappierClient, sid: String, item: PendingItem) {
    // The item is addressed by localId alone, paired with sid for the session.
    client.dismissPendingDelivery(sid = sid, localId = item.localId)
}
