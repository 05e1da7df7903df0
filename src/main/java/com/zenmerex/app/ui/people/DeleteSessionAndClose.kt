package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Deletes the session ([HappierClient.deleteSession]); on success closes the
 * confirm dialog and fires [onGone], on failure shows the error. Always clears [busy].
 */
internal suspend fun deleteSessionAndClose(
    client: HappierClient,
    sessionId: String,
    onGone: () -> Unit,
    confirmLeave: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    // runCatching also catches CancellationException; it is rethrown below rather than reported
    // through error.
    val outcome = runCatching { client.deleteSession(sessionId) }
    if (outcome.isSuccess) {
        confirmLeave.value = false
        onGone()
    }
    outcome.exceptionOrNull()?.let {
        if (it is CancellationException) { busy.value = null; throw it }
        error.value = ErrorText.of(it, "Не удалилось")
    }
    busy.value = null
}
