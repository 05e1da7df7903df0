/*
 * When the chat's Compose effect is disposed, this clears the client's open-chat marker if it
 * still names this session. It then closes the session and lets go of the foreground chat.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat

class SessionDispose(
    private val client: HappierClient,
    private val sessionId: String,
    private val windowOnScreen: (() -> Unit)?,
    private val chat: ForegroundChat,
    private val token: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // If the marker already names another session, it is left untouched.
        if (client.openPeopleChat.value == sessionId) client.openPeopleChat.value = null
        client.closeSession(sessionId)
        // В окне чат только прячется; иначе снимается отметка открытого чата.
        if (windowOnScreen != null) chat.hideInWindow(token)
        else if (chat.sessionId == sessionId) chat.sessionId = null
    }
}
