/*
 * Resumes a session and reports success or failure through the controller; a null session returns
 * silently.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import java.util.concurrent.CancellationException

suspend fun resumeChat(session: SessionInfo?, client: HappierClient, controller: ChatController) {
    try {
        client.resumeSession(session?.id ?: return)
        controller.emit("Чат возобновлён")
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (e is CancellationException) throw e
        controller.emit(ErrorText.of(e, "Не удалось продолжить чат"))
    }
}
