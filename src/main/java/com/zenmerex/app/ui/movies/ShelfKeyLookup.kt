/*
 * Gives the list key for a row index by passing the index and the MovieItem there to the supplied
 * key function.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem

@Suppress("ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:max-line-length")
internal class ShelfKeyLookup(private val key: Function2<Int, MovieItem, String>, private val items: List<MovieItem>) : Function1<Int, String> {
  /**
   * This throws for an index outside items.
   */
  override operator fun invoke(index: Int): String = key(index, items.get(index))
}
