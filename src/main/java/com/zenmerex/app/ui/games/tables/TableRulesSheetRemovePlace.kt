package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/* Убрать место с индексом at со стола id. */
suspend fun removeTablePlace(
    client: HappierClient,
    id: String,
    at: Int,
): TableItem.Change = TablePlay.removePlace(client, id, at)
