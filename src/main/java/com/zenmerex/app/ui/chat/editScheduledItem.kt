package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

/** Save an edited scheduled item (text and/or time); unchanged fields are passed as null. */
suspend fun editScheduledItem(
    client: HappierClient, sessionId: String, item: ScheduledItem, newText: String?, newDeliverAt: Long,
) {
    // A value equal to the stored one is sent as null, so an unchanged time sends null.
    client.editScheduled(
        sessionId, item,
        text = newText?.takeIf { it != item.text },
        deliverAt = newDeliverAt.takeIf { it != item.deliverAt },
    )
}
