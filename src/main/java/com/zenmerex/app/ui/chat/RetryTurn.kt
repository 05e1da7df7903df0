/*
 * Retries a session's turn through the sync client, passing only the session's id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

suspend fun retryTurn(client: HappierClient, session: SessionInfo) {
    client.retryTurn(session.id)
}
