package com.zenmerex.app.ui.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GroupRow

/** Grouped row showing one found movie of the list. */
internal fun ItemsIndexedItemB(
    items: List<Found>,
    found: List<Found>,
    shelf: MovieShelf,
    client: HappierClient,
    onOpen: Function2<FoundMovie, MovieItem?, Unit>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val hits = items[index]
    GroupRow(index = index, count = found.size, modifier = Modifier.readable(), content = {
        FoundRow(hits, shelf, client, onOpen)
    })
}
