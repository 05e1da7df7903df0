package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Покинуть стол. */
private fun leave(client: HappierClient, table: TableItem): suspend () -> Unit = {
    TablePlay.friendMove(client, table, "leave")
}
