/*
 * Has the same wiring as ApprovePermissionHandler but runs DenyPermissionAction. Both decisions
 * share one scope and one pair of busy and error states when built from the same values.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

class DenyPermissionHandler(
    private val client: HappierClient,
    private val s: SessionInfo,
    private val feed: InboxFeed,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
) : (PermissionRequest) -> Unit {
    override fun invoke(r: PermissionRequest) {
        // The request id keys both the run and the feed entry the action resolves.
        InboxScreenRun(scope, busy, error, r.id, DenyPermissionAction(client, s, r, feed))
    }
}
