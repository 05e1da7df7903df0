/*
 * Exposes MovieStore.newId as a plain zero-argument function returning its result.
 */
package com.zenmerex.app.core.movies

/** Источник id — [MovieStore.newId]. */
private class MovieStoreImport(private val movieStore: MovieStore) : () -> String {
    override fun invoke() = movieStore.newId()
}
