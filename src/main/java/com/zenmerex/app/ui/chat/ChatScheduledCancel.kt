/*
 * Suspends while the client cancels one scheduled item, named by s together with the item's
 * localId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun chatScheduledCancel(
    client: HappierClient,
    s: String,
    item: ScheduledItem,
) {
    client.cancelScheduled(s, item.localId)
}
