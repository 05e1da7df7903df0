/*
 * Revokes a seat's invitation on the caller's scope, then selects that seat again for inviting.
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
        // Set even when the revoke call fails, because the runCatching result is ignored.
        inviting.value = seat
    }
}
