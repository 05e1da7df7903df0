/*
 * Gives a content type for a movie row index.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem

@Suppress("ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:max-line-length")
internal class ShelfTypeLookup(private val items: List<MovieItem>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    items.get(index)
    // This always returns null, after the read above has checked that the index lies within items.
    return null
  }
}
