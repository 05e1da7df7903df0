/*
 * Turns the new-game state, client, scope, place stack and failure state into a one-argument
 * function object that hands each NewGameAsk to the ask step.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/** Reference to GamesScreenBody's ask step for a new game. */
    internal class GamesAskRef2(
    private val newGame: MutableState<NewGameAsk>,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val stack: SnapshotStateList<GamesPlace>,
    private val failed: MutableState<Pair<String, String>>,
) : (NewGameAsk) -> Unit {
    /**
     * The MutableState holders are forwarded directly, so any change the ask step makes to them is
     * visible to everyone sharing those holders.
     */
    override fun invoke(ask: NewGameAsk) {
        GamesScreenBodyAsk(newGame, client, scope, stack, failed, ask)
    }
}
