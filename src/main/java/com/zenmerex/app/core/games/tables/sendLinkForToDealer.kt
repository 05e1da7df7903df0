package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Passes [id] on to the dealer. */
internal suspend fun sendLinkForToDealer(client: HappierClient, id: String) {
    // Same call as the other dealer senders; nothing here marks a link.
    TablePlay.tellDealer(client, id)
}
