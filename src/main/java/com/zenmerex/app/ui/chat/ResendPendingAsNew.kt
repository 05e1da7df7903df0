package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Re-sends the pending [item] of session [sid] as a new message.
 */
public suspend fun resendPendingAsNew(client: HappierClient, sid: String, item: PendingItem) {
    // As with the other pending actions, only item.localId identifies the item.
    client.resendPendingAsNew(sid = sid, localId = item.localId)
}
