/*
 * Asks TablePlay.lobbyFor for a lobby of the given table kind and returns the String id it yields.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient

private suspend fun lobbyForTable(client: HappierClient, kind: TableRules.Kind): String {
    return TablePlay.lobbyFor(client, kind, 0, null)
}
