package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Revokes the invite for the given seat. */
suspend fun revokeSeat(client: HappierClient, id: String, seat: Int): TableItem.Change =
    TablePlay.revoke(client, id, seat)
