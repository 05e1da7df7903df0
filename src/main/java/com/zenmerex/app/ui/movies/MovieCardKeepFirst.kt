/*
 * Wraps a movie and client as a callable that hands each requested change to movieCardPageKeep.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

private class MovieCardKeepFirst(
    private val item: MovieItem,
    private val client: HappierClient,
) : (MovieItem.() -> MovieItem) -> Unit {
    /**
     * Every call reuses the item and client given at construction.
     */
    override fun invoke(changed: MovieItem.() -> MovieItem) = movieCardPageKeep(item, client, changed)
}
