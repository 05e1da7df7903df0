/*
 * Adapts a MovieStore into a zero-argument id source calling newId.
 */
package com.zenmerex.app.core.movies

/** Источник id — [MovieStore.newId]. */
private class MovieStoreAnswerSoon(private val movieStore: MovieStore) : () -> String {
    override fun invoke() = movieStore.newId()
}
