/*
 * Begins a table game by passing each field of a TableStart to TablePlay.begin and returns its
 * String result.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.games.tables.TableStart

private suspend fun startTablePlay(client: HappierClient, start: TableStart): String {
    return TablePlay.begin(client, start.kind, start.seats, start.options, start.deck, start.chat, start.waiting)
}
