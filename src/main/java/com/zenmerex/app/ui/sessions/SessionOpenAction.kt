package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Open a session row on the machine: if it is already linked to a session without a "directSessionV1"
 *  marker, just open it. Otherwise an externally-held session shows the held state, a session that's
 *  actively running gets an "adopt now or leave it alone?" confirmation, and only then do we adopt. */
private class SessionOpenAction(
    private val happierId: String?,
    private val onOpen: (String) -> Unit,
    private val n: HappierClient.NativeSession,
    private val sessions: State<Map<String, SessionInfo>>,
    private val held: MutableState<HappierClient.NativeSession?>,
    private val confirm: MutableState<Pair<HappierClient.NativeSession, HappierClient.NativeStatus?>?>,
    private val busy: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val machineId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val client: HappierClient,
) : () -> Unit {
    /**
     * Opens a linked session directly when it can; otherwise it shows the held state, asks for
     * confirmation, or adopts, in that order.
     */
    override fun invoke() {
        if (happierId != null) {
            val adopted = paneSessions(sessions)[happierId]
            // A linked session opens directly unless its metadata carries "directSessionV1". A
            // session missing from the map also opens here, since the lookup yields null.
            if (adopted?.metadata?.get("directSessionV1") == null) {
                onOpen(happierId)
                return
            }
        }
        // An externally owned session stops at the held state and is never adopted from here.
        if (n.externalOwner != null) {
            setHeld(held, n)
            return
        }
        // A running session waits for confirmation, with its status slot starting as null.
        if (n.activity == "running") {
            setConfirm(confirm, n to null)
            return
        }
        adopt(busy, scope, machineId, error, client, onOpen, held, n, hasStatus = false)
    }

}
