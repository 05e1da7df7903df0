/*
 * Sends the timer move for the view's current turn and shows only a Refused result in notice.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

/** Ход по таймеру: отказ показывается уведомлением, сбой проглатывается. */
internal suspend fun timerMoveNotice(client: HappierClient, id: String, view: TableView, notice: MutableState<String?>) {
    // Because view.turn!! is inside runCatching, a null turn is swallowed like any failure.
    // "too_soon" gets its own message, and other codes go through tableRefusal.
    runCatching { TablePlay.timerMove(client, id, view.turn!!) }.getOrNull()
        ?.let { u -> if (u is TableItem.Change.Refused) notice.value = if (u.code == "too_soon") "По таймеру — через полминуты после начала хода" else tableRefusal(u.code) }
}
