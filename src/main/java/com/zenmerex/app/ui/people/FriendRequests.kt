/*
 * Tracks each person's friend-request status in a Compose snapshot map and renders a button from
 * it. send marks a person Sending, runs the given suspend call on the instance's scope, then
 * stores Sent or Failed; sent sets Sent without any call. FriendRequestButton turns a status plus
 * an asked flag into the enabled state, label and spinner, and callers share one instance per
 * client through of.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import androidx.compose.material3.FilledTonalButton
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tracks the state of friend requests per person id and runs the request
 * calls on its own [scope]. One instance is cached per [HappierClient] via [of].
 */
class FriendRequests(private val scope: CoroutineScope) {
    /**
     * Snapshot-state map, so composables reading stateOf recompose when an entry changes; a
     * missing key, which stateOf returns as null, means nothing has been tried yet.
     */
    private val states = mutableStateMapOf<String, State>()

    fun stateOf(personId: String): State? =
        states[personId]

    /**
     * Sends a friend request through [ask]; a no-op while one for [personId]
     * is being sent or has already been sent. On success marks [personId]
     * as sent, on failure stores the error text.
     */
    fun send(personId: String, ask: suspend () -> Unit) {
        val state = states[personId]
        // Failed and null both let the call go ahead, so a failed request can be retried, while a
        // second tap during Sending returns here.
        if (state == State.Sending || state == State.Sent) return
        // Set before launching, so a repeated call, even before the coroutine starts, already sees
        // Sending.
        states[personId] = State.Sending
        scope.launch {
            states[personId] = try {
                ask()
                State.Sent
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                State.Failed(ErrorText.of(e, "Заявка не отправилась"))
            }
        }
    }

    fun sent(personId: String) {
        states[personId] = State.Sent
    }

    companion object {
        /**
         * Weak keys let an unused client and its instance be collected, and the lock guards this
         * map, which is not thread-safe.
         */
        private val all =
            WeakHashMap<HappierClient, FriendRequests>()

        fun of(
            client: HappierClient
        ): FriendRequests = synchronized(all) {
            all.getOrPut(client) {
                FriendRequests(
                    CoroutineScope(
                        SupervisorJob() + Dispatchers.Default
                    )
                )
            }
        }
    }

    sealed interface State {
        data class Failed(val text: String) : State

        data object Sending : State

        data object Sent : State
    }
}

@Composable
fun FriendRequestButton(
    state: FriendRequests.State?,
    asked: Boolean,
    modifier: Modifier = Modifier,
    onSend: () -> Unit,
) {
    // asked from the caller counts as done even when no state is stored.
    val done = asked || state == FriendRequests.State.Sent
    val sending = state == FriendRequests.State.Sending
    FilledTonalButton(onSend, modifier, enabled = !done && !sending) {
        if (sending) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        AppText(
            if (done) "Отправлено ✓"
            else if (sending) "Отправка…"
            else "Добавить"
        )
    }
}
