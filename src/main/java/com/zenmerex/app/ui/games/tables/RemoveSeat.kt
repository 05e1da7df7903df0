package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Removes the seat, first revoking its invite when one was asked. */
suspend fun removeSeat(asked: Boolean, client: HappierClient, id: String, seat: Int): TableItem.Change {
    // Revoke comes first, and if it throws, the seat is not removed.
    if (asked) TablePlay.revoke(client, id, seat)
    return TablePlay.removePlace(client, id, seat)
}
