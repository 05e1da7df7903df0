package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Придержать стол. */
private fun hold(client: HappierClient, id: String): suspend () -> TableItem.Change = {
    TablePlay.hold(client, id)
}
