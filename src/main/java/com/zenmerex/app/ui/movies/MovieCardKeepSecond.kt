/*
 * Forwards each requested change to movieCardPageKeep exactly as MovieCardKeepFirst does, with its
 * own item and client.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

private class MovieCardKeepSecond(
    private val item: MovieItem,
    private val client: HappierClient,
) : (MovieItem.() -> MovieItem) -> Unit {
    override fun invoke(changed: MovieItem.() -> MovieItem) = movieCardPageKeep(item, client, changed)
}
