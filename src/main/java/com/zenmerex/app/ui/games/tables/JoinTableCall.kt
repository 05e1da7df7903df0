/*
 * Sends a join request for the table on the caller's coroutine scope and reports a failed attempt
 * through the notice state.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Сесть за стол; при неудаче показать плашку. */
private fun joinTable(
    scope: CoroutineScope,
    client: HappierClient,
    table: TableItem,
    notice: MutableState<String>,
    sitting: MutableState<Boolean>,
) {
    scope.launch {
        runCatching { TablePlay.join(client, table) }
            .onFailure { notice.value = "Не получилось сесть — проверьте связь" }
        // Cleared after success and failure alike, because runCatching keeps any thrown error from
        // ending the coroutine.
        sitting.value = false
    }
}
