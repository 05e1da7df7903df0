package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Frees the given seat at the table. */
suspend fun freePlaceSeat(client: HappierClient, id: String, seat: Int): TableItem.Change =
    TablePlay.freePlace(client, id, seat)
