package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Напомнить игроку на месте seat. */
private fun remind(client: HappierClient, id: String, seat: Int): suspend () -> TableItem.Change = {
    TablePlay.remind(client, id, seat)
}
