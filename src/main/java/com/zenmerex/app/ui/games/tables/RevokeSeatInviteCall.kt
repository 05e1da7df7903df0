/*
 * Launches a revoke of the seat's invitation, then stores that seat in the inviting state so it is
 * chosen again.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Отозвать приглашение на место seat и снова выбрать это место. */
private fun revokeSeat(
    scope: CoroutineScope,
    client: HappierClient,
    id: String,
    seat: Int,
    inviting: MutableState<Int?>,
) {
    scope.launch {
        runCatching { TablePlay.revoke(client, id, seat) }
        // Runs whatever the revoke outcome, since the runCatching result is discarded.
        inviting.value = seat
    }
}
