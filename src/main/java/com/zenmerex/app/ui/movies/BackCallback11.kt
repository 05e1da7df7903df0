package com.zenmerex.app.ui.movies

import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Pops the top place, tidying its decks state and saved page state. */
internal fun back(
    stack: SnapshotStateList<MoviesPlace>,
    onBack: () -> Unit,
    pages: SaveableStateHolder,
    decks: Decks,
) {
    // An empty stack does nothing, and onBack is not called.
    val popped = stack.removeLastOrNull() ?: return
    when (popped) {
        // Leaving a film page closes it in the decks.
        is MoviesPlace.Film -> decks.closeFilm()
        // Leaving a deck mode stops that mode's playback.
        is MoviesPlace.Pick -> decks.stop(popped.mode)
        else -> Unit
    }
    // Saved page state is keyed by the place's code.
    pages.removeState(MoviesPlace.code(popped))
    onBack()
}
