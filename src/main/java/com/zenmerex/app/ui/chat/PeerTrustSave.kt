/*
 * Runs the trust save, closes the sheet on success and otherwise shows an error message; the
 * saving flag is cleared whatever the outcome.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.coroutines.cancellation.CancellationException
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.peers.PeerHolds

/** Сохранение доверия: закрывает шит только при успехе, иначе показывает ошибку. */
internal suspend fun savePeerTrust(
    onSave: suspend (List<PeerHolds.Trust>) -> Unit,
    chosen: SnapshotStateList<PeerHolds.Trust>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    runCatching { onSave(chosen.toList()) }
        .onSuccess { onDismiss() }
        .onFailure {
            // Cancellation is rethrown so the coroutine still stops; the saving flag is reset
            // first because the final reset is skipped.
            if (it is CancellationException) {
                saving.value = false
                throw it
            }
            error.value = "Не сохранилось: ${ErrorText.of(it)}"
        }
    saving.value = false
}
