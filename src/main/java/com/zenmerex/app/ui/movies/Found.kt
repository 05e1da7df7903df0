package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem

/**
 * In the fallback key a null year becomes the text null.
 */
internal class Found(val film: FoundMovie, val item: MovieItem?) {
    // Item id, else the Wikidata id, else title and year.
    val key: String get() = item?.id ?: film.wikidata?.let { "wd:$it" } ?: "${film.title}|${film.year}"
}
