/*
 * Requests an early start by calling setStartAt with no start time and askStart true; only a Done
 * change flips the early-start flag and shows a notice.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Запрос старта раньше времени. */
private fun startAsked(
    view: TableView,
    startEarly: MutableState<Boolean>,
    client: HappierClient,
    id: String,
    scope: CoroutineScope,
    notice: MutableState<String>,
) {
    scope.launch {
        // A thrown error becomes null through getOrNull, so it leaves both states unchanged, just
        // like a change that is not Done.
        val asked = runCatching { TablePlay.setStartAt(client, view.table.id, startAt = null, askStart = true) }
        // Set only after the relay took the request (a lost connection returns Refused).
        if (asked.getOrNull() is TableItem.Change.Done) {
            startEarly.value = true
            notice.value = "Оповестили — как наберётся состав, стартуем пораньше"
        }
    }
}
