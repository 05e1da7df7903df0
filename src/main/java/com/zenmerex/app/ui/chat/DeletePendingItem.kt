/*
 * Deletes one pending item from a session, naming it to the client only by its localId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun deletePendingItem(
    client: HappierClient,
    sessionId: String,
    item: PendingItem,
) {
    client.deletePending(sessionId, item.localId)
}
