/*
 * Holds only the item; the client and session id come with each call, so the session is chosen
 * late.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

internal class SendScheduledNow(private val item: ScheduledItem) {
    suspend operator fun invoke(client: HappierClient, sessionId: String) {
        // The item is sent by its localId, not as a whole object.
        client.sendScheduledNow(sessionId, item.localId)
    }
}
