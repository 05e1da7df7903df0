package com.zenmerex.app.ui.movies

import androidx.compose.runtime.State
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.movies.MovieImport
import com.zenmerex.app.core.movies.MovieItem

/** The first three movies alike to [item] among the stored ones. */
private suspend fun alikeTopThree(
    item: MovieItem,
    stored: State<Map<String, SealedKvItems.Stored<MovieItem>>>,
): List<MovieItem> {
    val all = stored.value.values.map { it.item }
    // The first three follow the order alike returns; fewer matches give a shorter list.
    return MovieImport.alike(item, all).take(3)
}
