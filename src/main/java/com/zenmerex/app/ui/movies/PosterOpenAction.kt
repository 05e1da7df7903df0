/*
 * Holds one movie and an open callback, so calling this with no arguments opens that movie.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem

@Suppress("ktlint:standard:chain-method-continuation")
internal class PosterOpenAction(
  private val onOpen: Function1<MovieItem, Unit>,
  private val item: MovieItem,
) : Function0<Unit> {
  override operator fun invoke() {
    onOpen(item)
  }
}
