package com.zenmerex.app.ui.movies

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.depthTransition
import kotlinx.coroutines.delay

/** Saves the page stack as place codes; an empty or unreadable stack restores to the home page. */
private val PlacesSaver: Saver<SnapshotStateList<MoviesPlace>, Any> = listSaver(
    save = { stack -> stack.map { MoviesPlace.code(it) } },
    restore = { codes ->
        val places = codes.mapNotNull { MoviesPlace.of(it) }
        (places.ifEmpty { listOf(MoviesPlace.Home) }).toMutableStateList()
    },
)

/**
 * The movies section: the home page and the pages stacked over it, behind one back handler.
 *
 * Films from the plans are moved here once, after both lists have loaded; the plan's note stays.
 *
 * @param client the client for movies and plans.
 * @param modifier modifier for the section's surface.
 * @param onBack called when back is pressed on the home page.
 * @param prefs where the shelf view and the pick filter are kept.
 */
@Composable
fun MoviesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    prefs: AppPrefs? = null,
    /**
     * A film handed over from another section, with a counter so that the same film can be
     * opened twice in a row.
     */
    open: Pair<FilmLinks.Link, Long>? = null,
) {
    val items by client.movies.items.collectAsState()
    val movesLoaded by client.movies.loaded.collectAsState()
    val moving by client.movies.waiting.collectAsState()
    val plans by client.plans.items.collectAsState()
    val plansLoaded by client.plans.loaded.collectAsState()
    val scope = rememberCoroutineScope()
    val stack = rememberSaveable(saver = PlacesSaver) { mutableStateListOf(MoviesPlace.Home) }
    val holder = rememberSaveableStateHolder()
    // Shared by every page and kept across page changes, so the catalog loads once per section.
    val load = remember { CatalogLoad(client, scope) }
    // The decks outlive the pick page while film pages are stacked over it; `back()` clears them
    // when the pick page itself is left.
    val decks = remember { Decks(client, scope) }
    var notice by remember { mutableStateOf<String?>(null) }
    var edit by remember { mutableStateOf<MovieEdit?>(null) }
    // The pick filter and the shelf view start from what the prefs keep.
    var filter by remember { mutableStateOf(MovieFilter.decode(prefs?.movieFilter)) }
    // With no prefs or no kept value, the shelf starts in the grid view.
    var grid by remember { mutableStateOf(prefs?.movieGrid ?: true) }

    // Pushes with no check for duplicates; a place already on the stack gets its own page, kept
    // apart by its depth in the page key.
    fun go(place: MoviesPlace) {
        stack.add(place)
    }

    // The counter of the last handed-over film, so each hand-over opens only once.
    var opened by rememberSaveable { mutableStateOf<Long?>(null) }
    LaunchedEffect(open) {
        val (link, counter) = open ?: return@LaunchedEffect
        // The counter, not the film, decides: the same link handed over again with a new counter
        // opens again, and because `opened` is saveable, a hand-over already opened is not
        // replayed after the state is restored.
        if (counter == opened) return@LaunchedEffect
        opened = counter
        go(
            MoviesPlace.Film(
                wikidata = link.wikidata,
                title = link.title,
                year = link.year,
                kinopoiskId = link.kinopoiskId,
                imdbId = link.imdbId,
            )
        )
    }

    /** Goes back one page, or leaves the section from the home page. */
    fun back() {
        // One page left means the home page, which is never popped, so the stack is never empty.
        if (stack.size <= 1) onBack?.invoke() else {
            val place = stack.removeAt(stack.lastIndex)
            // The page has left, so its saved state goes too.
            holder.removeState(pageKey(stack.size, place))
            // Leaving the pick page drops its decks.
            if (place is MoviesPlace.Pick) decks.clear()
        }
    }

    // The move from the plans is tried once while the section is shown.
    var moveTried by remember { mutableStateOf(false) }

    LaunchedEffect(movesLoaded, plansLoaded) {
        if (moveTried || !movesLoaded || !plansLoaded) return@LaunchedEffect
        // Marked before the call, so a failed or empty move is not retried while the section stays
        // composed; leaving the composition resets it.
        moveTried = true
        val result = runCatching {
            client.movies.moveFromPlans(plans.values.map { it.item })
        }.getOrNull() ?: return@LaunchedEffect
        // Both new films and filled-in ones count: 2 added and 1 filled gives a notice for 3.
        val moved = result.added + result.filled
        if (moved > 0) {
            notice = "Перенесли из «Планов» ${films(moved)}. Заметка осталась на месте."
        }
    }

    // Films not yet linked to the catalog.
    val unlinked = items.values.count { it.item.wikidata == null }
    // The stored films are healed a little after they have loaded.
    LaunchedEffect(items, movesLoaded) {
        if (!movesLoaded || items.isEmpty()) return@LaunchedEffect
        // Any change to the films restarts this effect and cancels the wait, so healing runs only
        // once the films have stayed unchanged for 1.5 s.
        delay(1_500)
        runCatching { client.movies.heal() }
    }
    // The catalog loads once for the whole section.
    LaunchedEffect(Unit) { load.ensure() }
    // Films without a catalog id are linked once the catalog is there.
    LaunchedEffect(movesLoaded, load.catalog, unlinked) {
        val readCatalog = load.catalog ?: return@LaunchedEffect
        // `unlinked` is a key, so linking runs again whenever the count changes, and stops once it
        // reaches zero.
        if (!movesLoaded || unlinked == 0) return@LaunchedEffect
        runCatching { client.movies.linkAll(readCatalog) }
            .onFailure { AppLog.w("Movies", "the films were not tied to the catalog", it) }
    }

    // Only enabled above the home page; on the home page the system back goes on to the caller,
    // while page back buttons still reach `back()` and `onBack`.
    BackHandler(stack.size > 1) { back() }

    // Rebuilt only when the stored films change, so the index below is not rebuilt on every
    // recomposition.
    val movies = remember(items) { items.values.map { it.item } }
    val byId = remember(items) { items.mapValues { it.value.item } }
    // The index is rebuilt only when the films change.
    val index = remember(movies) { MovieIndex(movies) }
    // The depth counts from 0 at the home page and feeds both the transition and the page keys.
    val shown = Shown(stack.last(), stack.size - 1)

    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // A greater depth plays the forward transition; a pop or a same-depth swap plays the
        // backward one.
        AnimatedContent(shown, transitionSpec = { depthTransition(targetState.depth > initialState.depth) }, label = "movies") { current ->
            holder.SaveableStateProvider(pageKey(current.depth, current.place)) {
                when (val place = current.place) {
                    MoviesPlace.Home -> MoviesHome(
                        client = client,
                        catalog = load.catalog,
                        all = movies,
                        loaded = movesLoaded,
                        waiting = moving,
                        notice = notice,
                        onNoticeRead = { notice = null },
                        onBack = onBack,
                        onPick = { go(MoviesPlace.Pick(MovieDeck.Mode.New)) },
                        onShelf = { go(MoviesPlace.Shelf(it)) },
                        onFind = { go(MoviesPlace.Find(MovieShelf.Watched)) },
                        onSearch = { go(MoviesPlace.Find(MovieShelf.Watched, search = true)) },
                    )

                    is MoviesPlace.Shelf -> MovieShelfPage(
                        client = client,
                        catalog = load.catalog,
                        shelf = place.shelf,
                        all = movies,
                        loaded = movesLoaded,
                        onBack = ::back,
                        onOpen = {
                            go(MoviesPlace.Film(it.id, it.wikidata, it.title, it.year))
                        },
                        onFind = { go(MoviesPlace.Find(it)) },
                        onPick = { go(MoviesPlace.Pick(it)) },
                        grid = grid,
                        onGrid = {
                            grid = it
                            prefs?.movieGrid = it
                        },
                    )

                    is MoviesPlace.Pick -> ClearOfBars {
                        MoviePickPage(
                            client = client,
                            catalog = load,
                            decks = decks,
                            start = place.mode,
                            onBack = ::back,
                            onOpen = { mode, card ->
                                go(MoviesPlace.film(card.film, card.existing, card.key, mode))
                            },
                            filter = filter,
                            onFilter = {
                                filter = it
                                prefs?.movieFilter = it.takeIf { f -> f != MovieFilter() }?.encode()
                            },
                        )
                    }

                    is MoviesPlace.Find -> MovieFindPage(
                        client = client,
                        catalog = load,
                        shelf = place.shelf,
                        all = movies,
                        loaded = movesLoaded,
                        index = index,
                        search = place.search,
                        onBack = ::back,
                        onOpen = { film, item -> go(MoviesPlace.film(film, item)) },
                        onManual = { edit = MovieEdit(null, it, place.shelf.status) },
                    )

                    is MoviesPlace.Film -> FilmPage(
                        client = client,
                        film = place,
                        itemById = byId,
                        index = index,
                        load = load,
                        decks = decks,
                        onBack = ::back,
                        onEdit = { edit = MovieEdit(it, it.title, it.state) },
                    )
                }
            }
        }
    }

    // The sheet is drawn outside the animated pages, so it stays open while pages change beneath
    // it.
    edit?.let {
        MovieEditSheet(
            client = client,
            movie = it.movie,
            title = it.title,
            status = it.status,
            onSaved = { saved ->
                // A newly added film opens its card.
                if (it.movie == null) go(MoviesPlace.Film(saved.id, title = saved.title, year = saved.year))
            },
            onOpen = { film, item -> go(MoviesPlace.film(film, item)) },
            onDismiss = { edit = null },
        )
    }
}

/**
 * Key of a page's saved state on the holder. The depth keeps two visits of the same place at
 * different depths apart.
 */
private fun pageKey(depth: Int, place: MoviesPlace): String = "$depth/${MoviesPlace.code(place)}"

/**
 * A film's card, described by the deck's head card, the stored film, the catalog or, failing
 * those, the place itself.
 */
@Composable
private fun FilmPage(
    client: HappierClient,
    film: MoviesPlace.Film,
    itemById: Map<String, MovieItem>,
    index: MovieIndex,
    load: CatalogLoad,
    decks: Decks,
    onBack: () -> Unit,
    onEdit: (MovieItem) -> Unit,
) {
    // The card reads the catalog, so make sure it loads.
    LaunchedEffect(Unit) { load.ensure() }
    val catalog = load.catalog
    // The deck's head card, used only while it is this film.
    val backpack = film.mode?.let { decks.existing(it) }
    // The deck's state is collected here, so this page recomposes as the deck changes.
    val fromDeck = backpack
        ?.state?.collectAsState()?.value?.cards?.firstOrNull()?.takeIf { it.key == film.deck }
    // The stored film, by id or else by its Wikidata id.
    val existing = film.id?.let { itemById[it] }
        ?: film.wikidata?.let { wd -> itemById.values.firstOrNull { it.wikidata == wd } }
    // Order of preference: the deck's card, the stored film as described with the catalog, the
    // catalog entry by Wikidata id, and last a film built from the place's own fields.
    val found = fromDeck?.film
        ?: existing?.let { MovieDeck.described(it, catalog) }
        ?: film.wikidata?.let { catalog?.film(it) }
        ?: FoundMovie(
            title = film.title, year = film.year,
            kinopoiskId = film.kinopoiskId, wikidata = film.wikidata,
            imdbId = film.imdbId,
        )
    // A film not found by id can still be matched through the index.
    val item = existing ?: index.find(found)
    // Seeing the card also leaves the page, through the same back path.
    MovieCardPage(
        client = client,
        catalog = catalog,
        found = found,
        existing = item,
        onBack = onBack,
        onEdit = onEdit,
        onSeen = onBack,
        // The deck answers while its head card is still this film; otherwise the store does.
        onStatus = { status ->
            val card = fromDeck
            if (backpack != null && card != null) {
                // The head is read again at tap time, since the deck may have moved on after this
                // page was composed; only a card still at the head is answered through the deck.
                val nowFirst = backpack.state.value.cards.firstOrNull()?.key == card.key
                if (nowFirst) {
                    backpack.answer(card.key, status, true)
                    onBack()
                } else {
                    // The head has moved on, so the answer goes to the store rather than to
                    // whatever card now leads the deck.
                    client.movies.answerSoon(found, status, item?.id)
                }
            } else {
                client.movies.answerSoon(found, status, item?.id)
            }
        },
    )
}
