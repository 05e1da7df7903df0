package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one inbox answer: while it runs, [busy] holds [key] (its buttons are off) and a second run
 * is ignored; a failure goes to [error] as text, success clears it.
 */
internal fun InboxScreenRun(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    key: String,
    action: suspend () -> Unit,
) {
    if (busy.value != null) return
    busy.value = key
    scope.launch {
        runCatching { action() }
            .onSuccess { error.value = null }
            .onFailure { error.value = ErrorText.of(it, "Не получилось ответить") }
        busy.value = null
    }
}

/** Answers a held message of another chat; a refusal of the computer becomes an error. */
internal suspend fun answerHeld(client: HappierClient, sessionId: String, key: String, approve: Boolean) {
    val answer = client.decidePeerHold(sessionId, key, approve)
    if (answer is PeerHolds.Answer.Failed) throw IllegalStateException(answer.text)
}
