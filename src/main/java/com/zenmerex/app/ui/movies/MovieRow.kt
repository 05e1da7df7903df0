package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.RowDivider

/**
 * A film of the shelf [current] as a list row: poster, name, its line and note; on shelves of seen
 * films its rating on the right. A divider parts it from the row before ([prev]).
 */
@Composable
internal fun MovieRow(
    movie: MovieItem,
    current: MovieShelf,
    prev: MovieItem?,
    onOpen: (MovieItem) -> Unit,
    catalog: LoadedCatalog?,
    client: HappierClient,
) {
    Column(Modifier.widthIn(max = 980.dp).fillMaxWidth()) {
        if (prev != null) RowDivider(inset = true)
        val cover = rememberCover(remember(movie, catalog) { catalog?.let { MovieDeck.described(movie, it) } }, client)
        FilmRow(movie.title, movie.line(current), movie.note, { onOpen(movie) }, cover) {
            movie.rating?.takeIf { current.seen }?.let { RatingStar(it) }
        }
    }
}
