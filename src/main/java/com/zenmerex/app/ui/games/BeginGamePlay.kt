/*
 * Starts a board game by passing the client, kind, player and side to GamePlay.begin and returning
 * its String result.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient

private suspend fun beginGamePlay(client: HappierClient, kind: GameKind, player: GamePlayer, side: Side): String {
    return GamePlay.begin(client, kind, player, side)
}
