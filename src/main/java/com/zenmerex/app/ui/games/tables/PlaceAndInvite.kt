package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Revokes the seat's invite, ignoring any failure, then calls [onInvite]. */
suspend fun placeAndInvite(client: HappierClient, id: String, seat: Int, onInvite: () -> Unit) {
    // Any failure here is dropped, so onInvite still runs afterwards.
    runCatching { TablePlay.revoke(client, id, seat) }
    onInvite()
}
