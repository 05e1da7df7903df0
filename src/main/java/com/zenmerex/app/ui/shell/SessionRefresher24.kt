/*
 * Each call refreshes session sid, turning any thrown exception into a failed Result; a null reply
 * is still a success.
 */
package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

// Wraps HappierClient.refreshSession into a suspend () -> Result<SessionInfo>.
class SessionRefresher24(
    private val client: HappierClient,
    private val sid: String,
) {
    suspend operator fun invoke(): Result<SessionInfo?> =
        runCatching { client.refreshSession(sid) }
}
