package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieStatus

/**
 * Flings the card held by [swipe] with decision [status].
 */
suspend fun deckFling(swipe: SwipeState, status: MovieStatus) {
    // Shares the same fling path as a drag released past the threshold.
    swipe.fling(status)
}
