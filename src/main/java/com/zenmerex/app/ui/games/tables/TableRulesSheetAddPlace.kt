package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

/* Добавить место к столу id с учётом предела мест из view. */
suspend fun addTablePlace(
    client: HappierClient,
    id: String,
    view: TableView,
): TableItem.Change = TablePlay.addPlace(client, id, view.maxSeats)
