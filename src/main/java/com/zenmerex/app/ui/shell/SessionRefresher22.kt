/*
 * Each call refreshes session sid; a thrown exception becomes a failed Result, and a null reply
 * stays a success.
 */
package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

// Wraps HappierClient.refreshSession into a suspend () -> Result<SessionInfo>.
class SessionRefresher22(
    private val client: HappierClient,
    private val sid: String,
) {
    suspend operator fun invoke(): Result<SessionInfo?> =
        runCatching { client.refreshSession(sid) }
}
