/*
 * Cancels one scheduled item of a session through the client, keyed by the session id and the
 * item's localId.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private suspend fun runCancelScheduled(
    client: HappierClient,
    session: SessionInfo,
    item: ScheduledItem,
) {
    client.cancelScheduled(session.id, item.localId)
}
