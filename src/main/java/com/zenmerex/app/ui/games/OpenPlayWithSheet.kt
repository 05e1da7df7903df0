/*
 * Finds the friend by id and opens a table lobby with them, then hands the lobby id to onOpened or
 * writes an error text to failed, clearing busy in both cases.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

// Opens a table lobby with a friend; failures end up in [failed].
private suspend fun openPlayWithSheet(onOpened: (String) -> Unit, client: HappierClient, name: String, kind: TableRules.Kind, personId: String, failed: MutableState<String?>, busy: MutableState<Boolean>) {
    val result = runCatching {
        // A missing friend throws inside runCatching, so it becomes a failure whose message names
        // them.
        val person = client.friends().firstOrNull { it.id == personId } ?: error("$name пока не в друзьях")
        return@runCatching TablePlay.lobbyWith(client, kind, person)
    }
    var failure = result.exceptionOrNull()
    // Rethrowing cancellation lets the coroutine stop instead of showing an error.
    if (failure is CancellationException) throw failure
    if (failure != null) {
        failed.value = ErrorText.of(failure, "Не получилось начать партию — проверьте связь и попробуйте ещё раз")
    }
    val lobbyId = result.getOrNull()
    // busy is cleared before onOpened runs, whether or not the call succeeded.
    busy.value = false
    if (lobbyId != null) {
        onOpened(lobbyId)
    } else if (failed.value == null) {
        failed.value = "Не получилось начать партию — проверьте связь и попробуйте ещё раз"
    }
}
