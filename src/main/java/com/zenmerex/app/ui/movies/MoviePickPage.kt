/*
 * Shows a swipe deck of catalog films in two modes, new films and unsure ones. MoviePickPage
 * starts catalog loading and collects the store's writes and pass rows. It then takes the deck for
 * the active mode and filter from Decks and passes it to Deck. Deck draws the top card inside
 * SwipeCard over a scaled, passive preview of the next card. Drags move a SwipeState offset that
 * is recreated for each top card; a release past the reach threshold throws the card and reports
 * the verdict, and the status buttons go through the same SwipeState. The filter and share sheets
 * open from local flags, and pickable counts how many catalog films a filter would admit.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.movies.MovieStore
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.common.clearFoot
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/**
 * One shared empty catalog, so the deck's remember key stays equal across recompositions while
 * loading has failed.
 */
private val NO_CATALOG = LoadedCatalog(emptyList())

/**
 * The swipe deck for picking films: the new ones or the "не помню" ones,
 * with filters, sharing and undo of the last answer.
 */
@Composable
fun MoviePickPage(
    client: HappierClient,
    catalog: CatalogLoad,
    decks: Decks,
    start: MovieDeck.Mode,
    onBack: () -> Unit,
    onOpen: (MovieDeck.Mode, MovieDeck.Card) -> Unit,
    filter: MovieFilter = MovieFilter(),
    onFilter: (MovieFilter) -> Unit = {},
) {
    // Keyed on Unit, so this runs once each time the page enters composition; the retry buttons
    // call ensure again later.
    LaunchedEffect(Unit) { catalog.ensure() }
    // Each new emission from these flows invalidates the remembered unsure count and the item
    // index below.
    val writes by client.movies.items.collectAsState()
    val passRows by client.movies.passes.collectAsState()

    // The "Не помню" tab shows how many unsure films are waiting there.
    val questioned = remember(writes, passRows, catalog.catalog) {
        // Builds each unsure item's card through MovieDeck.described so its pass keys match the
        // ones the deck uses; passRows is a key only so that newly hidden films are recounted.
        writes.values.map { it.item }.count { item ->
            item.state == MovieStatus.Unsure &&
                !client.movies.hidden(MovieDeck.Card(MovieDeck.described(item, catalog.catalog), item).passKeys)
        }
    }
    // Kept as the enum name because a String is saveable; onSelect only ever writes enum names, so
    // valueOf can parse it back.
    var active by rememberSaveable { mutableStateOf(start.name) }
    val activeMode = MovieDeck.Mode.valueOf(active)

    // An empty catalog still lets the "Не помню" deck open when loading failed.
    val loaded = catalog.catalog ?: (NO_CATALOG.takeIf { activeMode == MovieDeck.Mode.Unsure && catalog.problem != null })
    // There are three outcomes: a loaded catalog gives a deck; a failed load in Unsure mode gives
    // a deck over the empty catalog; anything else leaves null, which selects the error or spinner
    // branch below.
    val deck = remember(activeMode, loaded, filter) { loaded?.let { decks.of(activeMode, it, filter) } }
    // Read here only to decide whether to show undo; Deck collects the same flow for its own
    // cards.
    val state = deck?.state?.collectAsState()?.value
    var sheet by remember { mutableStateOf(false) }
    var share by remember { mutableStateOf<FoundMovie?>(null) }
    val scope = rememberCoroutineScope()
    // Matches catalog films to the user's own items when the filter sheet counts pickable films.
    val index = remember(writes) { MovieIndex(writes.values.map { it.item }) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .clearFoot(),
    ) {
        // Undo appears only while the deck reports canUndo, and the filter button appears only in
        // New mode.
        PageBar("Подбор", onBack, Modifier, true) {
            if (state != null && state.canUndo && deck != null) {
                IconButton(onClick = deck::undo) { Icon(Icons.AutoMirrored.Outlined.Undo, "Отменить") }
            }
            if (activeMode == MovieDeck.Mode.New) {
                IconButton(onClick = { sheet = true }) {
                    // Dimmed only when no filter is chosen and onlyUnseen is on; with nothing
                    // chosen and onlyUnseen off, the icon still uses the primary tint.
                    val dim = !filter.chosen && filter.onlyUnseen
                    Icon(
                        imageVector = Icons.Outlined.Tune,
                        contentDescription = if (filter.chosen) "Фильтры: выбраны" else "Фильтры",
                        tint = if (dim) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        // Takes the height left under the bar, and is capped at 520dp and centred so the deck
        // doesn't stretch on wide screens.
        Column(
            modifier = Modifier.weight(1f).align(Alignment.CenterHorizontally).widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            // Switching to "Не помню" drops its cached deck so it is built again.
            SegmentedControl(
                options = listOf(
                    MovieDeck.Mode.New to "Новые",
                    MovieDeck.Mode.Unsure to if (questioned > 0) "Не помню · $questioned" else "Не помню",
                ),
                selected = activeMode,
                onSelect = { picked ->
                    if (picked == MovieDeck.Mode.Unsure && picked != activeMode) decks.drop(picked)
                    active = picked.name
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // The summary row shows only in New mode and only when the filter differs from a
            // default MovieFilter().
            if (activeMode == MovieDeck.Mode.New && filter != MovieFilter()) {
                // The sentence the filters describe, with the reset button
                // right there on the row.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp).fillMaxWidth()) {
                    Row(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                            .clickable(onClickLabel = "Изменить фильтр", role = Role.Button) { sheet = true }
                            .padding(vertical = 8.dp, horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.FilterAlt, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                        // Only the first character is uppercased, so words() is shown otherwise as
                        // written.
                        AppText(
                            filter.words().replaceFirstChar { it.uppercase() },
                            modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The page doesn't hold the filter itself; a reset shows only once the caller
                    // passes the default MovieFilter back in.
                    IconButton(onClick = { onFilter(MovieFilter()) }) { Icon(Icons.Outlined.Close, "Сбросить фильтры") }
                }
            }
            // The deck takes priority; if there is none, a catalog problem shows a retry;
            // otherwise the catalog is still loading.
            if (deck != null) {
                Deck(
                    client, deck, activeMode, Modifier.weight(1f).fillMaxWidth(),
                    onFilters = { sheet = true },
                    onShare = { share = it },
                    onOpen = { card -> onOpen(activeMode, card) },
                )
            } else if (catalog.problem != null) {
                // The retry calls catalog.ensure, the same entry point the launch effect uses.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    EmptyState(
                        icon = Icons.Outlined.Movie, title = "Каталог не загрузился", text = catalog.problem ?: "",
                        actionLabel = "Повторить", onAction = catalog::ensure,
                    )
                }
            } else {
                // Keeps the card's shape in place while loading, so the layout doesn't jump when
                // the deck appears.
                Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
                    CardSurface(Modifier.fillMaxSize()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                }
            }
        }
    }
    // The count callback and the name suggestions both depend on a loaded catalog: before loading,
    // the count is null and the suggestions are an empty list. Suggestions leave out names the
    // user has already chosen.
    if (sheet) {
        MovieFilterSheet(
            filter,
            { f -> catalog.catalog?.let { pickable(client.movies, it, f, index) } },
            onFilter,
            { sheet = false },
            { q, chosen -> catalog.catalog?.names?.suggest(q, except = chosen).orEmpty() },
        )
    }
    // Stays open while a film is set; dismissing clears it.
    share?.let { movie ->
        FilmShareSheet(client, movie, scope, {}, { share = null })
    }
}

/** How many catalog films the filter would put into the deck. */
fun pickable(store: MovieStore, catalog: LoadedCatalog, filter: MovieFilter, index: MovieIndex): Int = catalog.chosen(filter).count { film ->
    val item = index.find(film)
    // For each film the filter selects, the user's matching item, if any, decides whether the film
    // would be dealt.
    val pickable = MovieDeck.Card(film, item).passKeys.let { keys ->
        when {
            // A film the user hasn't marked counts unless its pass keys are hidden for this filter
            // state.
            item == null || item.unmarked -> !store.hidden(keys, filter.chosen)
            // Skipped films also pass the item to hidden, so the store can decide whether a past
            // skip still holds the film back.
            item.state == MovieStatus.Skip -> !store.hidden(keys, filter.chosen, item)
            else -> !filter.onlyUnseen && item.state.seen && !store.hidden(keys, filter.chosen)
        }
    }
    // Otherwise the item already has a status, and it counts only if that status is seen and the
    // filter allows seen films. For example, a Watched film that isn't hidden counts with
    // onlyUnseen false and is dropped with onlyUnseen true.
    pickable
}

// ── Deck & card ─────────────────────────────────────────────────────────

@Composable
private fun Deck(
    client: HappierClient,
    deck: MovieDeck,
    mode: MovieDeck.Mode,
    modifier: Modifier,
    onFilters: () -> Unit,
    onShare: (FoundMovie) -> Unit,
    onOpen: (MovieDeck.Card) -> Unit,
) {
    // Scope for answers from the status buttons, which run outside the card's gesture handler.
    val scope = rememberCoroutineScope()
    val state = deck.state.collectAsState().value
    // The first card is the one that takes input; an empty list shows one of the empty states
    // below.
    val top = state.cards.firstOrNull()
    // Keyed on the top card, so every new card starts at a zero offset with no thrown verdict.
    val swipe = remember(top?.key) { SwipeState() }

    Column(modifier.padding(top = 8.dp)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Only the top card takes input; the one under it is a
            // passive preview so the swipe looks like a deck.
            if (top != null) {
                // The second card is drawn first so it sits under the top card. It gets no onOpen,
                // which also hides its share pill.
                state.cards.getOrNull(1)?.let { under ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 6.dp)
                            .graphicsLayer {
                                // Shrunk to 95%, so its edges show behind the full-size top card.
                                scaleX = 0.95f; scaleY = 0.95f
                            },
                    ) {
                        // The earlier item is passed only for a repeat card, which adds the
                        // "watched before" line.
                        DeckCard(under.film, client, null, under.existing.takeIf { under.again })
                    }
                }
                // The answer is tied to this card's key, so a late callback can't answer a
                // different card.
                SwipeCard(
                    cardKey = top.key,
                    swipe = swipe,
                    again = top.again,
                    onAnswer = { answer -> deck.answer(top.key, answer) },
                    onTap = { onOpen(top) },
                ) {
                    DeckCard(
                        top.film, client,
                        onOpen = { onOpen(top) },
                        again = top.existing.takeIf { top.again },
                        onShare = { onShare(top.film) },
                    )
                }
            } else when {
                // Checked in order: a load in progress hides any error, and an empty Unsure deck
                // never offers to search further.
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Hint("Подбираю фильмы…")
                }
                // The retry refills the same deck rather than rebuilding it.
                state.error != null -> EmptyState(
                    icon = Icons.Outlined.Movie, title = "Фильмы не загрузились",
                    text = state.error ?: "", actionLabel = "Повторить", onAction = deck::fill,
                    modifier = Modifier.align(Alignment.Center),
                )
                // This branch comes before the ended check, so the Unsure tab always shows this
                // message when it is empty.
                mode == MovieDeck.Mode.Unsure -> EmptyState(
                    icon = Icons.AutoMirrored.Outlined.HelpOutline,
                    title = "Разбирать нечего",
                    text = "Фильмы, про которые вы не помните, смотрели или нет, появятся здесь.",
                    modifier = Modifier.align(Alignment.Center),
                )
                // The deck isn't exhausted, so fill can still fetch more films.
                !state.ended -> EmptyState(
                    icon = Icons.Outlined.Movie,
                    title = "Новых пока не нашлось",
                    text = "Всё, что попалось, уже есть в ваших списках. Поищем дальше?",
                    actionLabel = "Искать дальше", onAction = deck::fill,
                    modifier = Modifier.align(Alignment.Center),
                )
                // The deck has ended under a chosen filter; the extra sentence about older films
                // is added only when neither years nor names are chosen.
                deck.filter.chosen -> EmptyState(
                    icon = Icons.Outlined.Tune,
                    title = "Под фильтр больше нет фильмов",
                    text = "Всё, что подошло, уже в ваших списках или отложено — отложенное вернётся позже." +
                        if (deck.filter.yearsChosen || deck.filter.namesChosen) "" else " Фильмы старше 35 лет — если выбрать годы.",
                    actionLabel = "Изменить фильтр", onAction = onFilters,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> EmptyState(
                    icon = Icons.Outlined.Movie,
                    title = "Новые фильмы кончились",
                    text = "Фильмы постарше — в фильтрах: выберите годы, жанр или актёра.",
                    actionLabel = "Фильтры", onAction = onFilters,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
        // Answers go through the top card's SwipeState rather than straight to the deck, and do
        // nothing when there is no top card.
        StatusButtons(
            null,
            { status -> if (top != null) scope.launch { swipe.onAnswer(status) } },
            Modifier.padding(top = 8.dp),
            false,
        )
        // The attribution line stays visible in every deck state.
        AppText(
            "Каталог — Викиданные (CC0). Описание и картинка — Википедия (CC BY-SA).",
            modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 2.dp, bottom = 8.dp),
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// ── Gestures ────────────────────────────────────────────────────────────

@Composable
private fun SwipeCard(
    cardKey: String,
    swipe: SwipeState,
    again: Boolean,
    onAnswer: (MovieStatus) -> Unit,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The drag distance, in pixels, that commits an answer. The stamp starts to show at half of
    // it.
    val reach = with(LocalDensity.current) { 96.dp.toPx() }
    // Set again on every recomposition, so the gesture and the buttons report through the latest
    // callback.
    swipe.onAnswer = onAnswer

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Far enough to fly the card off the screen in any direction.
        swipe.far = with(LocalDensity.current) { maxOf(maxWidth, maxHeight).toPx() } * 1.2f
        // Derived, so the stamp recomposes only when the verdict or its
        // fade changes while the card moves.
        val status by remember(swipe, reach) {
            // A thrown card keeps its verdict; otherwise the verdict is read at half the reach. A
            // stamp can therefore show before a release would count as an answer.
            derivedStateOf { swipe.thrown ?: SwipeState.at(swipe.offset.value.x, swipe.offset.value.y, reach * 0.5f) }
        }
        val progress by remember(swipe, reach) {
            // The larger axis divided by reach, clamped to 0 to 1. For example, with reach at
            // 192px and a drag of 96px sideways, the stamp is at half opacity.
            derivedStateOf { (max(abs(swipe.offset.value.x), abs(swipe.offset.value.y)) / reach).coerceIn(0f, 1f) }
        }
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer {
                    translationX = swipe.offset.value.x
                    translationY = swipe.offset.value.y
                    // Tilts one degree per 60px of horizontal drag, capped at ±12 degrees: 300px
                    // gives 5 degrees, and 900px gives 12, not 15.
                    rotationZ = (swipe.offset.value.x / 60f).coerceIn(-12f, 12f)
                }
                .pointerInput(cardKey) {
                    detectDragGestures(
                        onDragEnd = {
                            val answer = SwipeState.at(swipe.offset.value.x, swipe.offset.value.y, reach)
                            scope.launch {
                                // The verdict is judged at the full reach, so a release between
                                // half and full reach snaps back even though a stamp was showing.
                                if (answer != null) {
                                    // Saved before thrown is set, so the throw keeps the direction
                                    // of the release.
                                    val at = swipe.offset.value
                                    swipe.thrown = answer
                                    // Scales the release vector to length far, keeping its
                                    // direction. For example, (200, 0) with far at 1200 moves to
                                    // (1200, 0). The floor of 1 avoids dividing by zero. The
                                    // answer is sent only after this animation ends.
                                    swipe.offset.animateTo(at * (swipe.far / maxOf(at.getDistance(), 1f)), tween(160))
                                    swipe.onAnswer(answer)
                                } else {
                                    // Below the threshold the card springs back to centre, and the
                                    // stamp fades with the offset.
                                    swipe.offset.animateTo(Offset.Zero, spring(stiffness = Spring.StiffnessMediumLow))
                                }
                            }
                        },
                    ) { change, drag ->
                        change.consume()
                        // snapTo is a suspend call, so each drag step is launched, and every step
                        // adds its delta to the current offset.
                        scope.launch { swipe.offset.snapTo(swipe.offset.value + drag) }
                    }
                }
                .clickable(enabled = swipe.thrown == null, onClickLabel = "Открыть карточку фильма", role = Role.Button, onClick = onTap),
        ) {
            content()
            status?.let {
                // A thrown card shows its stamp fully; while dragging, the opacity follows
                // progress.
                Stamp(it, again, Modifier.align(Alignment.TopCenter).padding(top = 20.dp).alpha(if (swipe.thrown != null) 1f else progress))
            }
        }
    }
}

/** The verdict label over a dragged card; on a film seen before, a "want" reads as a rewatch. */
@Composable
private fun Stamp(status: MovieStatus, again: Boolean, modifier: Modifier) {
    // For a film seen before, both Want and Rewatch read as Rewatch, and any other status gives
    // null, which shows "Не сейчас" in the neutral colour. If the film wasn't seen before, the
    // status is shown as given.
    val word = if (again) MovieStatus.Rewatch.takeIf { status == MovieStatus.Want || status == MovieStatus.Rewatch } else status
    val color = word?.let { statusColor(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant
    AppText(
        (word?.title ?: "Не сейчас").uppercase(),
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
            .border(2.dp, color, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = color,
    )
}

/**
 * Watched and Rewatch share the tertiary colour, so a rewatch stamp matches the "watched before"
 * line on the card.
 */
@Composable
fun statusColor(status: MovieStatus): Color = when (status) {
    MovieStatus.Want -> MaterialTheme.colorScheme.primary
    MovieStatus.Skip -> MaterialTheme.colorScheme.error
    MovieStatus.Watched -> MaterialTheme.colorScheme.tertiary
    MovieStatus.Rewatch -> MaterialTheme.colorScheme.tertiary
    MovieStatus.Unsure -> MaterialTheme.colorScheme.secondary
}

/**
 * One catalog film as a swipe card: full-bleed poster with the Kinopoisk
 * rating, then title and one quiet line.
 */
@Composable
private fun DeckCard(
    film: FoundMovie,
    client: HappierClient,
    onOpen: (() -> Unit)?,
    again: MovieItem? = null,
    onShare: (() -> Unit)? = null,
) {
    // onOpen being set marks the interactive top card; the preview card passes null here.
    val facts = rememberFilmFacts(film, client, onOpen != null)
    CardSurface(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // The poster fills all the height the text column below leaves free.
                Poster(facts.facts, film.title, Modifier.fillMaxSize(), RectangleShape, 64.dp)
                // The rating badge shows only when the facts include a Kinopoisk rating.
                facts.kinopoisk?.let { rating ->
                    AppText(
                        "Кинопоиск ${rating.line}", modifier = Modifier.align(Alignment.TopStart).padding(12.dp)
                            .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = Color.White,
                    )
                }
                // Only the interactive top card offers sharing.
                if (onOpen != null && onShare != null) {
                    // The share pill needs both callbacks, and only the top card passes them.
                    SharePill(Modifier.align(Alignment.TopEnd).padding(10.dp), onShare)
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(start = 18.dp, end = 12.dp, top = 12.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Shown only for a repeat card. If dayWords gives nothing, the line falls back to
                // a plain "Вы смотрели" before "пересмотреть?".
                again?.let {
                    AppText(
                        listOfNotNull(dayWords(it.watched)?.let { "Вы смотрели $it" } ?: "Вы смотрели", "пересмотреть?")
                            .joinToString(" · "),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The title gets up to two lines before it ellipsizes, while the other lines get
                // one.
                AppText(film.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // When line() is empty, its row is left out, so no blank gap is left under the
                // title.
                film.line().takeIf(String::isNotEmpty)?.let {
                    AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
