/*
 * Cancels one scheduled item in a session, naming it to the client only by its localId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun cancelScheduledItem(
    client: HappierClient,
    sessionId: String,
    item: ScheduledItem,
) {
    client.cancelScheduled(sessionId, item.localId)
}
