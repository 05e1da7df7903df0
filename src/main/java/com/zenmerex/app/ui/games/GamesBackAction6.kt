/*
 * Wraps gamesScreenBodyBack as a Function0, so a back handler can run it with the place stack, the
 * onBack callback and both NewGameAsk states.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class GamesBackAction6(val stack: SnapshotStateList<GamesPlace>, val onBack: () -> Unit, val resume: MutableState<NewGameAsk?>, val newGame: MutableState<NewGameAsk?>) : Function0<Unit> {
    override fun invoke() {
        gamesScreenBodyBack(stack, onBack, resume, newGame)
    }
}
