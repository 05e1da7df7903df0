package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/**
 * Closes the table with this id by delegating to TablePlay.close.
 */
internal suspend fun leaveTable(
  client: HappierClient,
  id: String,
) {
  TablePlay.close(client, id)
}
