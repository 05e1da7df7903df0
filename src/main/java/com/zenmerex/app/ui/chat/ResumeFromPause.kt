/*
 * Asks the sync client to resume the given session after a pause.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun resumeFromPause(client: HappierClient, sessionId: String) {
    client.resumeFromPause(sessionId)
}
