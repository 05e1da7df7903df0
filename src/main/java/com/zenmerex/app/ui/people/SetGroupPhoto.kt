/*
 * Forwards the given photo and session id unchanged to the client's setGroupPhoto.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Ставит/меняет фото группы. */
internal suspend fun setGroupPhoto(client: HappierClient, sessionId: String, photo: HappierClient.GroupPhoto) {
    client.setGroupPhoto(sessionId, photo)
}
