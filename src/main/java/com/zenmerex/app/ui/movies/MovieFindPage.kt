/*
 * Builds the screen for finding movies and series and adding them to a shelf, by searching the
 * loaded catalog and the user's own titles with one query. MovieFindPage keeps the query and runs
 * a delayed catalog scan off the main thread. It merges that scan with matching own items through
 * results() and renders each hit with FoundRow. With a blank query it shows either a hint or a
 * wishlist of ids taken once from the Want shelf, and that wishlist is only offered when adding to
 * Watched. Catalog loading state decides whether skeleton rows, a retry notice, a "not found"
 * state or a "still searching" note appear.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.GroupTitle
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.common.barsPadding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Add flow for anything that should be on a movie shelf. One search covers the whole
 * catalog and the list.
 */
@Composable
internal fun MovieFindPage(
    client: HappierClient,
    catalog: CatalogLoad,
    shelf: MovieShelf,
    all: List<MovieItem>,
    loaded: Boolean,
    index: MovieIndex,
    // The global find page: a plain title, and no wishlist behind a blank query.
    search: Boolean = false,
    onBack: () -> Unit,
    onOpen: (FoundMovie, MovieItem?) -> Unit,
    onManual: (String) -> Unit,
) {
    // Make sure the catalog is loading or loaded.
    LaunchedEffect(Unit) { catalog.ensure() }
    // Saveable, so the typed text survives configuration changes and process recreation.
    val query = rememberSaveable { mutableStateOf("") }
    // Null while the catalog is not available; together with catalog.problem it tells loading (no
    // problem) apart from failure (problem set).
    val cat = catalog.catalog

    // A blank query searches nothing, so the scan is skipped outright.
    val fromCatalog = remember { mutableStateOf<List<FoundMovie>>(emptyList()) }
    // Keyed on both the query and the catalog, so the scan restarts when the catalog arrives after
    // the user has already typed.
    LaunchedEffect(query.value, cat) {
        if (cat == null || query.value.isBlank()) {
            fromCatalog.value = emptyList()
            return@LaunchedEffect
        }
        // Debounced: the next keystroke cancels the pending scan.
        delay(150)
        // The scan runs on the Default dispatcher; if the effect is cancelled before or during it,
        // the stale result is never assigned.
        fromCatalog.value = withContext(Dispatchers.Default) {
            MovieDeck.searchCatalog(cat, query.value)
        }
    }

    // Snapshotted once, so the order does not shift while the user adds from it.
    // Only the watched shelf offers the wishlist.
    val wishedIds = rememberSaveable { mutableStateOf<List<String>?>(null) }
    // The key is a Boolean, so the effect reruns only when it flips; with the null check, the
    // snapshot is taken at most once, as soon as items are known.
    LaunchedEffect(loaded || all.isNotEmpty()) {
        if (wishedIds.value == null && (loaded || all.isNotEmpty())) {
            // An empty list for other shelves still marks the snapshot as taken, so it is never
            // recomputed.
            wishedIds.value = if (shelf != MovieShelf.Watched) {
                emptyList()
            } else {
                // Only ids are kept, so the list stays saveable; the rows are rebuilt from the
                // current items below.
                MovieShelf.Want
                    .order(all.filter { MovieShelf.Want.has(it) }, MovieSort.Watched)
                    .map { it.id }
            }
        }
    }
    // Rebuilt whenever the item list changes, so lookups see fresh item data.
    val byId = remember(all) { all.associateBy { it.id } }
    // Ids whose item has since disappeared are dropped by mapNotNull, while the remaining ones
    // keep their snapshot order.
    val wishedFound = remember(wishedIds.value, byId, cat) {
        (wishedIds.value ?: emptyList())
            .mapNotNull { byId[it] }
            .map { Found(MovieDeck.described(it, cat), it) }
    }

    // focusRequest is saveable, so the field takes focus on first entry but not again after the
    // page is recreated.
    val requester = remember { FocusRequester() }
    val focusRequest = rememberSaveable { mutableStateOf(false) }
    val list = rememberLazyListState()
    // Recomputed on every input change; for a blank query it is always empty.
    val found = remember(fromCatalog.value, all, index, query.value, cat) {
        results(fromCatalog.value, all, index, query.value, cat)
    }

    UnderBars(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding(),
        {
            // The search variant uses a fixed title; otherwise the title names the target shelf.
            PageBar(
                if (search) "Найти фильм" else findTitle(shelf),
                onBack,
                divided = true,
            )
        },
        {
            // The field sits in a full-width box so that readable() can keep it at the same width
            // as the rows below.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                AppTextField(
                    query.value, { query.value = it },
                    Modifier.readable().padding(horizontal = 16.dp, vertical = 8.dp).focusRequester(requester),
                    placeholder = { AppText("Название…") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    singleLine = true,
                )
                // Search opens with the cursor already in the field, once per page.
                LaunchedEffect(Unit) {
                    // The flag is set before the request so the effect cannot ask twice for this
                    // page.
                    if (!focusRequest.value) {
                        focusRequest.value = true
                        requester.requestFocus()
                    }
                }
            }
        },
    ) {
        // A Box lets the scrollbar overlay the list's end edge.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            Modifier.fillMaxSize(), list, barsPadding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The notice appears only when no catalog is available at all, and its retry calls
            // ensure() again.
            val problem = catalog.problem
            if (problem != null && cat == null) {
                item(key = "problem") {
                    Box(Modifier.readable().padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                        Notice(
                            "$problem. Свои фильмы ищутся и так.",
                            true,
                            "Повторить",
                            onAction = { catalog.ensure() },
                        )
                    }
                }
            }

            // A blank query never shows search results, only the hint or the wishlist.
            if (query.value.isBlank()) {
                // A blank query shows the wishlist, when there is one to offer.
                if (wishedFound.isEmpty() || search) {
                    item(key = "hint") {
                        EmptyState(
                            Icons.Outlined.Search,
                            title = "Найдётся почти всё",
                            body =
                                "Любой фильм и сериал из каталога TMDB и свои. " +
                                    "То, что не нашлось, можно добавить к себе в один тап.",
                        )
                    }
                } else {
                    item(key = "wished-title") {
                        GroupTitle(
                            "Из «Хочу посмотреть»",
                            wishedFound.size,
                            Modifier.readable(),
                        )
                    }
                    // The "w-" prefix keeps these keys apart from the result-row keys used by the
                    // other branch.
                    itemsIndexed(wishedFound, key = { _, f -> "w-${f.key}" }) { _, f ->
                        FoundRow(f, shelf, client, onOpen)
                    }
                }
            } else {
                // Catalog hits come first, then the user's own titles.
                if (found.isNotEmpty()) {
                    // Catalog matches and own matches share this one group, in the order results()
                    // returns.
                    item(key = "found-title") { GroupTitle("В каталоге добавляют") }
                    itemsIndexed(found, key = { _, f -> f.key }) { _, f ->
                        FoundRow(f, shelf, client, onOpen)
                    }
                } else if (cat == null && catalog.problem == null) {
                    // The catalog is still loading: placeholder rows instead of "not found".
                    itemsIndexed(List(3) { it }, key = { _, i -> "skeleton-$i" }) { _, _ ->
                        FilmRowSkeleton()
                    }
                } else {
                    // Reached when nothing matched and the catalog has either loaded or failed;
                    // the action passes the trimmed query on for a manual entry.
                    item(key = "none") {
                        Box(Modifier.readable().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                        EmptyState(
                            Icons.Outlined.SearchOff,
                            title = "Не нашли «${query.value.trim()}»",
                            body =
                                "В каталоге — известные фильмы и сериалы. " +
                                    "Нет нужного — добавьте его сами, без каталога.",
                            actionLabel = NOT_IN_CATALOG,
                            onAction = { onManual(query.value.trim()) },
                        )
                        }
                    }
                }
                // The catalog is still loading while own titles already matched.
                if (cat == null && catalog.problem == null && found.isNotEmpty()) {
                    // Shown only while the catalog is still loading, beneath own-title matches, so
                    // the user knows more hits may follow.
                    item(key = "loading") {
                        Box(Modifier.readable().padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                        AppText(
                            "Ищем в каталоге…",
                            Modifier.padding(vertical = 8.dp),
                            MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        }
                    }
                }
                // Below the results, whenever there are any.
                if (found.isNotEmpty()) item(key = "manual") {
                    // The manual-add row follows any non-empty results, so a title missing from
                    // the catalog can still be added from here.
                    Column(Modifier.readable().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Group {
                        ActionRow(NOT_IN_CATALOG, Icons.Outlined.Add) { onManual(query.value.trim()) }
                    }
                    }
                }
            }
        }

        // Aligned to the end edge and full height inside the Box, so it tracks the same list state
        // as the LazyColumn.
        VerticalScrollbarFor(list, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Watched gets its own phrasing; every other shelf is named through its title.
 */
private fun findTitle(shelf: MovieShelf) = when (shelf) {
    MovieShelf.Watched -> "Добавить в просмотренные"
    else -> "Добавить в «${shelf.title}»"
}

/**
 * Example: the scan returns A, which index.find maps to own item 7, and B, which has no own item.
 * The own search matches items 7 and 9. Then have = {7}, mine = [9], and the result is [A, B, 9].
 */
private fun results(
    fromCatalog: List<FoundMovie>,
    all: List<MovieItem>,
    index: MovieIndex,
    query: String,
    cat: LoadedCatalog?,
): List<Found> {
    // Guards direct callers too, so that a blank query never lists every own item.
    if (query.isBlank()) return emptyList()
    // Each catalog hit is paired with the user's item for it, if index.find finds one; otherwise
    // the item is null.
    val typed = fromCatalog.map { Found(it, index.find(it)) }
    // A title already matched through the catalog never also shows up on its own.
    val have = typed.mapNotNull { it.item?.id }.toSet()
    // Own matches are ordered newest update first and described with catalog data when a catalog
    // is present.
    val mine = MovieSearch.filter(all, query)
        .filter { it.id !in have }
        .sortedByDescending { it.updatedAt }
        .map { Found(MovieDeck.described(it, cat), it) }
    // distinctBy keeps the first occurrence, so a catalog entry wins over an own entry with the
    // same key.
    return (typed + mine).distinctBy { it.key }
}

/**
 * Renders one hit: the status is read from the paired item, and the trailing slot shows either a
 * check for a status this shelf already holds or a button that applies the shelf's status.
 */
@Composable
internal fun FoundRow(f: Found, shelf: MovieShelf, client: HappierClient, onOpen: (FoundMovie, MovieItem?) -> Unit) {
        // A status of another shelf is named in the line; this shelf's own shows as a check.
        val status = f.item?.marked
        // Empty parts are dropped before joining. With no film line and a status from another
        // shelf, only "сейчас: …" remains; with neither, the line is empty.
        val line = listOfNotNull(
            f.film.line().ifEmpty { null },
            status?.takeIf { it !in shelf.statuses }?.let { "сейчас: ${it.title.lowercase()}" },
        ).joinToString(" · ")
        // Tapping the row passes both the film and the paired item, which may be null, to onOpen.
        FilmRow(f.film.title, line, null, { onOpen(f.film, f.item) }, rememberCover(f.film, client)) {
            // A null status (no own item, or one with no mark) falls to the add button.
            if (status != null && status in shelf.statuses) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
                    AppText(status.title, Modifier.padding(start = 4.dp), MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                // The item id is passed when present, and null otherwise, together with the
                // shelf's own status.
                RowActionButton(
                    shelf.status.title,
                    onClick = { client.movies.answerSoon(f.film, shelf.status, f.item?.id) },
                )
            }
    }
}

/**
 * Used both as the action label in the "not found" state and as the manual-add row below results,
 * so the two read the same.
 */
const val NOT_IN_CATALOG = "Добавить фильм, которого нет в каталоге"

private const val FOUND = 40
