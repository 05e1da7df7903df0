/*
 * Grants one permission request for a session through the client, then resolves its feed entry,
 * keyed by the request id, with the granted label.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

class ApprovePermissionAction(
    private val client: HappierClient,
    private val s: SessionInfo,
    private val r: PermissionRequest,
    private val feed: InboxFeed,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.respondPermission(s.id, r.id, true)
        // Skipped if respondPermission throws, so the entry is not resolved when the reply fails.
        feed.resolve(s.id, r.id, "Разрешено")
    }
}
