package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Passes [id] on to the dealer. */
internal suspend fun sendBeginToDealer(client: HappierClient, id: String) {
    // Only client and id go through, so nothing here marks this as a begin.
    TablePlay.tellDealer(client, id)
}
