package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieImport
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieLinker
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Movie editor sheet: add a film, or edit its title, original title, year,
// director and cast. While adding, it shows the catalog films and the saved
// items the typed title may already mean.

private const val LIKE = 5

/**
 * Edit [movie], or add a new film when `movie == null`.
 *
 * [title] is the starting name of a new film.
 *
 * [onSaved] receives the saved item. [onOpen] is called when a match row is
 * tapped, with the catalog film and the household's item for it, if any.
 */
@Composable
fun MovieEditSheet(
    client: HappierClient,
    movie: MovieItem?,
    title: String,
    status: MovieStatus,
    onSaved: (MovieItem) -> Unit = {},
    onOpen: (FoundMovie, MovieItem?) -> Unit = { _, _ -> },
    onDismiss: () -> Unit,
) {
    // The starting values are taken once. Later changes to movie or title don't reset what was
    // typed.
    var name by remember { mutableStateOf(movie?.title ?: title) }
    var original by remember { mutableStateOf(movie?.original.orEmpty()) }
    var year by remember { mutableStateOf(movie?.year?.toString().orEmpty()) }
    var director by remember { mutableStateOf(movie?.director.orEmpty()) }
    var cast by remember { mutableStateOf(movie?.cast.orEmpty()) }
    // Out-of-range years count as missing. For example, "1850" gives null, and so does "".
    val yearNumber = year.trim().toIntOrNull()?.takeIf { it in 1870..2200 }
    // A blank year is allowed and saves as no year. Only a non-blank year outside the range blocks
    // saving.
    val yearInvalid = year.isNotBlank() && yearNumber == null
    val canSave = name.isNotBlank() && !yearInvalid

    // The cached catalog, taken once when the sheet opens.
    val catalog = remember { client.movieCatalog.cached() }
    // The household's saved items, read once when the sheet opens.
    val known = remember { client.movies.items.value.values.map { it.item } }
    val knownIndex = remember(known) { MovieIndex(known) }

    // likeTitles: catalog films the typed title may mean.
    // mineTitles: saved items that could be the same film.
    // Both are only searched while adding a new film.
    var likeTitles by remember { mutableStateOf<List<FoundMovie>>(emptyList()) }
    var mineTitles by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Any key change cancels the running search and starts a new one. That cancellation is what
    // makes the delay below a debounce.
    LaunchedEffect(name, original, yearNumber, catalog) {
        // When editing, or when the name has no searchable words, both lists are cleared and
        // nothing is searched.
        if (movie != null || MovieSearch.words(name).isEmpty()) {
            likeTitles = emptyList(); mineTitles = emptyList(); return@LaunchedEffect
        }
        delay(150) // debounce typing
        // 20 catalog hits are asked for so that up to 5 can remain after the year filter. For
        // example, with 1999 typed, films from 1998 to 2000 or with no year pass.
        val (like, mine) = withContext(Dispatchers.Default) {
            // Up to 5 catalog hits within a year of the typed year.
            val like = (catalog?.search(name, limit = 20) ?: emptyList())
                .filter { yearNumber == null || it.year == null || abs(it.year - yearNumber) <= 1 }
                .take(5)
            // A probe, not an item: it's only here to be asked who it matches.
            val typed = MovieItem(
                id = "",
                title = name.trim(),
                original = original.trim().takeIf(String::isNotEmpty),
                year = yearNumber,
                createdAt = 0L,
                updatedAt = 0L,
            )
            // Saved items already shown as a catalog match are left out.
            val taken = like.mapNotNull { knownIndex.find(it)?.id }.toSet()
            // Saved items the typed title and year may match, excluding those already listed with
            // a catalog film.
            val mine = MovieImport.alike(typed, known)
                .filter { it.id !in taken }
                .take(5)
            like to mine
        }
        // Both lists are set together, after both searches finish.
        likeTitles = like; mineTitles = mine
    }

    AdaptiveSheet(onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
        ) {
            AppText(
                if (movie == null) "Новый фильм" else "Данные фильма",
                style = MaterialTheme.typography.titleLarge,
            )
            Group(modifier = Modifier.padding(top = 12.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(
                        value = name, onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { AppText("Название") },
                        singleLine = true,
                    )
                    AppTextField(
                        value = original, onValueChange = { original = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { AppText("Оригинальное название") },
                        singleLine = true,
                    )
                    // Only digits are kept, at most 4, so pasted text with other characters is
                    // reduced to its digits.
                    AppTextField(
                        value = year,
                        onValueChange = { year = it.filter(Char::isDigit).take(4) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { AppText("Год") },
                        isError = yearInvalid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            }
            Group("Кто снял и кто играет") {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(
                        value = director, onValueChange = { director = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { AppText("Режиссёр") },
                        singleLine = true,
                    )
                    AppTextField(
                        value = cast, onValueChange = { cast = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { AppText("В ролях") },
                    )
                }
            }
            if (likeTitles.isNotEmpty()) Group("Не этот ли?") {
                likeTitles.forEachIndexed { i, m ->
                    if (i > 0) RowDivider()
                    // A catalog film already saved gets no "Это он" button; tapping the row opens
                    // the saved item.
                    val mine = knownIndex.find(m)
                    val rowLines = listOfNotNull(m.line().ifEmpty { null }, mine?.let { shelfWords(it) })
                        .joinToString(" · ").ifEmpty { null }
                    // The sheet is dismissed before onOpen runs. "Это он" answers for the film
                    // with the sheet's status and closes without calling onSaved.
                    FilmRow(
                        title = m.title,
                        sub = rowLines, note = null,
                        onClick = { onDismiss(); onOpen(m, mine) },
                        cover = rememberCover(m, client),
                        trailing = { if (mine == null) RowActionButton("Это он") { client.movies.answerSoon(m, status, null); onDismiss() } },
                    )
                }
            }
            if (mineTitles.isNotEmpty()) Group("Уже в вашем списке") {
                mineTitles.forEachIndexed { i, m ->
                    if (i > 0) RowDivider()
                    // The saved item, shown and opened as a catalog-style film built from it and
                    // the sheet's catalog.
                    val movie = MovieDeck.described(m, catalog)
                    val meta = listOfNotNull(movie.line().ifEmpty { null }, shelfWords(m)).joinToString(" · ")
                    FilmRow(
                        title = m.title, sub = meta, note = null,
                        onClick = { onDismiss(); onOpen(movie, m) },
                        cover = rememberCover(movie, client),
                    )
                }
            }
            if (movie == null) Hint(
                if (catalog == null) "Каталог ещё не загружен — фильм сохранится без него, " +
                    "без обложки и описания."
                else "Фильм сохранится у вас без каталога — без обложки и описания.",
                Modifier.padding(top = 12.dp),
            )
            Button(
                onClick = remember(movie, client, status, catalog, yearNumber, onSaved, onDismiss) { {
                    // Saving is queued first, then onSaved gets the same item, then the sheet
                    // closes.
                    val saved = draft(movie, yearNumber, client, status, catalog, name, original, director, cast)
                    client.movies.saveSoon(saved)
                    onSaved(saved)
                    onDismiss()
                } },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 48.dp),
                enabled = canSave,
            ) { AppText(if (movie == null) "Добавить" else "Сохранить") }
        }
    }
}

/**
 * The item to save: the stored version of [item] (or a new one when there is
 * none) with the edited fields laid over it. When it has no wikidata id and
 * isn't marked as not in the catalog, it is linked to the catalog film the
 * cached catalog resolves it to, if any.
 */
private fun draft(
    item: MovieItem?,
    year: Int?,
    client: HappierClient,
    status: MovieStatus,
    catalog: LoadedCatalog?,
    title: String,
    original: String,
    director: String,
    cast: String,
): MovieItem {
    // The stored copy of the item is preferred over the one passed in, so changes made elsewhere
    // after the sheet opened survive in the fields this sheet doesn't edit. A new film is marked
    // not in the catalog when the catalog was loaded at opening. It then skips linking below. When
    // no catalog was loaded, linking is still tried at save time.
    val base = item?.let { client.movies.items.value[it.id]?.item ?: it } ?: run {
        val now = System.currentTimeMillis()
        MovieItem(
            id = client.movies.newId(),
            title = title.trim(),
            createdAt = now,
            updatedAt = now,
            by = "app",
            status = status,
            notInCatalog = catalog != null,
        )
    }
    // Blank optional fields become null, which clears any stored value.
    val edited = base.copy(
        title = title.trim(),
        original = original.trim().takeIf { it.isNotEmpty() },
        year = year,
        director = director.trim().takeIf { it.isNotEmpty() },
        cast = cast.trim().takeIf { it.isNotEmpty() },
    )
    // The catalog is read again here rather than taken from the sheet's snapshot. A catalog that
    // finished loading while the sheet was open can still link the film.
    val linked = if (edited.wikidata != null || edited.notInCatalog) null
        else client.movieCatalog.cached()?.let { c -> MovieLinker.resolve(edited, c) as? MovieLinker.Link.Found }
    // With a catalog match, the film's data is laid over the edited item. Otherwise the edited
    // item is saved as is.
    return linked?.let { MovieLinker.apply(edited, it.film) } ?: edited
}

/** The shelf an item is on, as a short phrase for a row's subtitle. */
private fun shelfWords(m: MovieItem): String =
    MovieShelf.entries.firstOrNull { it.has(m) }?.let { "в списке «${it.title}»" } ?: "без отметки"
