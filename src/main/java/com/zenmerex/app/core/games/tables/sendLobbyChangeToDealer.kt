package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Passes [id] on to the dealer. */
internal suspend fun sendLobbyChangeToDealer(client: HappierClient, id: String) {
    // Same call as the other dealer senders; nothing marks a lobby change.
    TablePlay.tellDealer(client, id)
}
