package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Refresh account usage when the session is at its usage limit. */
internal class RefreshUsageOnLimit(
    private val session: SessionInfo,
    private val client: HappierClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a usage limit issue there is nothing to refresh.
        if (session.usageLimitIssue == null) return
        // Errors are discarded, so a failed refresh never throws to the caller.
        runCatching { client.accounts.refreshUsage() }
    }
}
