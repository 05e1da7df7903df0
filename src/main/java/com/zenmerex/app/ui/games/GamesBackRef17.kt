/*
 * Wraps the back step, with its place stack, back callback and two NewGameAsk states fixed at
 * construction, in a () -> Unit object.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Reference to GamesScreenBody's back step. */
    internal class GamesBackRef17(
    private val stack: SnapshotStateList<GamesPlace>,
    private val onBack: () -> Unit,
    private val resume: MutableState<NewGameAsk>,
    private val newGame: MutableState<NewGameAsk>,
) : () -> Unit {
    /**
     * No state of its own; every call forwards the same four references.
     */
    override fun invoke() {
        GamesScreenBodyBack(stack, onBack, resume, newGame)
    }
}
