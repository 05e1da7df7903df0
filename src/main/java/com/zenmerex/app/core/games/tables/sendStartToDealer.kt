package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Passes [id] on to the dealer. */
internal suspend fun sendStartToDealer(client: HappierClient, id: String) {
    // Same call as sendBeginToDealer; both forward only client and id.
    TablePlay.tellDealer(client, id)
}
