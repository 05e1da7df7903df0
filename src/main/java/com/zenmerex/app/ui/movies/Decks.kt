/*
 * Caches one MovieDeck per mode with the catalog it was built from, and builds a new deck on a
 * cache miss.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

// Keeps one deck per mode, rebuilt when the catalog or the filter changes.
class Decks(private val client: HappierClient, private val scope: CoroutineScope) {
    private val made = HashMap<MovieDeck.Mode, Pair<LoadedCatalog, MovieDeck>>()

    fun of(mode: MovieDeck.Mode, catalog: LoadedCatalog, filter: MovieFilter = MovieFilter()): MovieDeck {
        // Only New mode uses the filter; other modes get a default MovieFilter, so a filter passed
        // for them never forces a rebuild.
        val settled = if (mode == MovieDeck.Mode.New) filter else MovieFilter()
        val hit = made[mode]
        // Reuse needs the same catalog instance (identity, not equality) and an equal filter.
        if (hit?.first === catalog && hit.second.filter == settled) return hit.second
        // The old deck is handed over only when the filter changed; a catalog change with an
        // unchanged filter passes null.
        val deck = MovieDeck(client.movies, catalog as MovieCatalog, mode, scope, settled, hit?.second?.takeIf { it.filter != settled })
        made[mode] = catalog to deck
        return deck
    }

    fun existing(mode: MovieDeck.Mode): MovieDeck? = made[mode]?.second

    fun drop(mode: MovieDeck.Mode) { made.remove(mode) }

    fun clear() { made.clear() }
}
