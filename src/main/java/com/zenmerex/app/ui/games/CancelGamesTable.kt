package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

// Cancels the table by its id. Best-effort: any failure is swallowed.
internal suspend fun cancelGamesTable(c: HappierClient, table: Going.Table) {
    val ownerSid = table.v.table.id
    // Any exception from the cancel call is discarded, so the caller never learns whether it
    // worked.
    runCatching { TablePlay.cancel(c, ownerSid) }
}
