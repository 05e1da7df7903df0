/*
 * Archives one session by handing it straight to the client, catching no errors.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Archives the given session. */
internal suspend fun archiveSession(client: HappierClient, sessionId: String) {
    client.archive(sessionId, true)
}
