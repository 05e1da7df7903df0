package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * "Send now": sets the `send_now` action on the pending [item] of session [sid].
 */
public suspend fun sendPendingNow(client: HappierClient, sid: String, item: PendingItem) {
    // Only item.localId is sent; other fields of item play no part here.
    client.setPendingAction(sid = sid, localId = item.localId, action = "send_now")
}
