package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

/**
 * Drop an away seat at the viewed table.
 */
internal suspend fun dropAwaySeat(
    client: HappierClient,
    view: TableView,
    seat: Int,
): TableItem.Change =
    TablePlay.dropSeat(client, view.table.id, seat)
