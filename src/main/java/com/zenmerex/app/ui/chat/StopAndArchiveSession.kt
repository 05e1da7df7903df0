package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Stops and archives the given session through the client's auto-archive path. */
internal suspend fun stopAndArchiveSession(client: HappierClient, sessionId: String) {
    // Uses the autoArchive path instead of separate stop and archive calls. Failures reach the
    // caller.
    client.autoArchive.stopAndArchive(sessionId)
}
