/*
 * Mirrors the approve action, sending false to respondPermission and writing the denied label to
 * the feed under the request id.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

class DenyPermissionAction(
    private val client: HappierClient,
    private val s: SessionInfo,
    private val r: PermissionRequest,
    private val feed: InboxFeed,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.respondPermission(s.id, r.id, false)
        // Resolves only after the denial call returns without throwing.
        feed.resolve(s.id, r.id, "Отклонено")
    }
}
