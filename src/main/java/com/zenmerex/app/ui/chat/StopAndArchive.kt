/*
 * Stops and archives a session through the sync client's autoArchive member.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun stopAndArchive(client: HappierClient, sessionId: String) {
    client.autoArchive.stopAndArchive(sessionId)
}
