/*
 * Calls the client's setGroupPhoto with a null photo for the session.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Убирает фото группы. */
internal suspend fun clearGroupPhoto(client: HappierClient, sessionId: String) {
    client.setGroupPhoto(sessionId, null)
}
