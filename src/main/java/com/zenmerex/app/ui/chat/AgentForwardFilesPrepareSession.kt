/*
 * Runs the client's attachment preparation for a session and passes status text to the callback.
 * Any failure reaches the caller as either a coroutine cancellation or an
 * OutboxPreparationException with a message and a retryable flag.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive

/** Prepares the session for attachments; failures other than cancellation become an [OutboxPreparationException]. */
internal suspend fun prepareSession(
    client: HappierClient,
    sessionId: String,
    status: (String) -> Unit,
) {
    try {
        client.prepareSessionForAttachments(sessionId, status)
    } catch (error: Exception) {
        // If this coroutine was itself cancelled, its own cancellation is thrown here instead of
        // being wrapped.
        coroutineContext.ensureActive()
        // A timeout is also a CancellationException, but it is not rethrown here, so it gets
        // wrapped as a preparation failure.
        if (error is CancellationException && error !is TimeoutCancellationException) {
            throw error
        }
        if (error !is OutboxPreparationException) {
            throw OutboxPreparationException(
                message = "Не удалось подготовить чат: ${SendErrors.describe(error)}",
                retryable = AgentForwardFiles.retryable(error),
                cause = error,
            )
        }
        // An error that is already a preparation error is rethrown unchanged, so its message and
        // retryable flag are kept.
        throw error
    }
}
