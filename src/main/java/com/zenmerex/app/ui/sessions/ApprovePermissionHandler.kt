/*
 * Adapts a per-request callback into an InboxScreenRun of ApprovePermissionAction. Client, feed,
 * scope and the busy and error states are fixed at construction and reused for every request
 * passed in.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

class ApprovePermissionHandler(
    private val client: HappierClient,
    private val s: SessionInfo,
    private val feed: InboxFeed,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
) : (PermissionRequest) -> Unit {
    override fun invoke(r: PermissionRequest) {
        // The request id is passed as the run's key and is also the id the action resolves in the
        // feed.
        InboxScreenRun(scope, busy, error, r.id, ApprovePermissionAction(client, s, r, feed))
    }
}
