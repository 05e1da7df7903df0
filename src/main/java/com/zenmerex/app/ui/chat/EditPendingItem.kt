/*
 * Replaces a pending item's text, handing the client the whole item rather than just its localId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun editPendingItem(
    client: HappierClient,
    sessionId: String,
    item: PendingItem,
    text: String,
) {
    client.editPending(sessionId, item, text)
}
