/*
 * Draws one film row of a shelf list. It takes the film at the given index and places it in a
 * GroupRow, positioned among all items. The row shows the title, the film's line for this shelf,
 * its note and its cover. The open action and the catalog description are remembered per film, so
 * recomposition reuses them.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GroupRow

@Suppress("ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:indent")
internal class ShelfFilmContent(
  private val items: List<MovieItem>,
  private val films: List<Pair<String, List<MovieItem>>>,
  private val shelf: MovieShelf,
  private val onOpen: Function1<MovieItem, Unit>,
  private val catalog: LoadedCatalog?,
  private val client: HappierClient,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val film: MovieItem = items.get(index)
    GroupRow(index, items.size, Modifier.readable()) {
      val title = film.title
      val subtitle = film.line(shelf)
      val note = film.note
      // This is rebuilt only when onOpen or film changes, so the click handler keeps its identity
      // across recompositions.
      val open = remember(onOpen, film) { PosterOpenAction(onOpen, film) }
      // found stays null while no catalog is loaded, and it is recomputed when film or catalog
      // changes.
      val found = remember(film, catalog) {
        catalog?.let { loaded -> MovieDeck.described(film, loaded) }
      }
      FilmRow(title, subtitle, note, open, rememberCover(found, client)) {
        val rating: Int? = film.rating
        // The star shows only when the film has a rating and the shelf is marked seen.
        if (rating != null) {
          if (shelf.seen) {
            RatingStar(rating)
          }
        }
      }
    }
  }
}
