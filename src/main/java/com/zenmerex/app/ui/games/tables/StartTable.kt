/*
 * Starts the table with this id through TablePlay and returns the resulting TableItem.Change.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun startTable(
  client: HappierClient,
  id: String,
): TableItem.Change =
  TablePlay.start(client, id)
