/*
 * Forwards a request to archive one session to the sync client, always passing true.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun archive(client: HappierClient, sessionId: String) {
    client.archive(sessionId, true)
}
