/*
 * Zero-argument action that runs client.pinSession with the captured session id and pinned flag
 * through peopleHomeContentAct. That call also receives the scope and the shared busy, error and
 * round states.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

private class PinSessionAction(
    private val s: SessionInfo, private val client: HappierClient, private val pinned: Boolean,
    private val scope: CoroutineScope, private val busy: MutableState<String?>,
    private val error: MutableState<String?>, private val round: MutableIntState,
) : () -> Unit {
    /**
     * The key string is "pin-" followed by the session id, so it differs for each session.
     */
    override fun invoke() = peopleHomeContentAct(scope, busy, error, round, "pin-${s.id}") {
        client.pinSession(s.id, pinned)
    }
}
