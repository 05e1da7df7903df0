/*
 * Asks the client to take a native session from its external owner and acts on the result: a taken
 * session goes on to adoption, a still-held one shows the held state, and a failure shows its
 * message.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.TakeResult
import kotlinx.coroutines.CoroutineScope

internal suspend fun takeNativeSession(
    client: HappierClient,
    m: String,
    n: HappierClient.NativeSession,
    owner: ExternalOwner,
    checking: MutableState<Boolean>,
    held: MutableState<HappierClient.NativeSession?>,
    busy: SnapshotStateList<String>,
    scope: CoroutineScope,
    machineId: MutableState<String?>,
    error: MutableState<String?>,
    onOpen: (String) -> Unit,
) {
    val outcome = client.takeFromExternal(m, n.remoteSessionId, n.source, owner)
    // Checking ends before the outcome is handled, whatever it is.
    setChecking(checking, false)
    when (outcome) {
        is TakeResult.Taken -> {
            setHeld(held, null)
            // The owner is cleared on a copy, and n itself is left unchanged.
            val cleared = n.copy(externalOwner = null)
            adopt(busy, scope, machineId, error, client, onOpen, held, cleared, hasStatus = false)
        }

        is TakeResult.Held -> setHeld(held, n.copy(externalOwner = outcome.owner ?: owner)) // show the held state
        is TakeResult.Failed -> {
            // The held state is dismissed, so only the error is shown.
            setHeld(held, null)
            setError(error, outcome.message)
        }
    }
}
