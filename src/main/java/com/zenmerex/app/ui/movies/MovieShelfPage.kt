/*
 * Shows the user's saved film lists as one scrolling page, with a chip per list, a search field,
 * an optional sort chip and either poster rows or list rows. The chosen list, search text and sort
 * order survive recreation. From them a chain of remembered values is derived: counts, the chosen
 * list's films, the searched and sorted films, then titled groups. The poster column count is
 * worked out from the available width and the widest single word in any shown title. A sort sheet
 * opens over the page and writes the chosen order back into that state.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material.icons.outlined.TableRows
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.GroupTitle
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.common.barsPadding
import com.zenmerex.app.ui.common.fadingEdges
import com.zenmerex.app.ui.common.widestWordWidth

import java.time.LocalDate

/** The saved film lists: switchable between lists, searchable, grouped and shown as posters or rows. */
@Composable
fun MovieShelfPage(
    client: HappierClient,
    catalog: LoadedCatalog?,
    shelf: MovieShelf,
    all: List<MovieItem>,
    loaded: Boolean,
    onBack: () -> Unit,
    onOpen: (MovieItem) -> Unit,
    onFind: (MovieShelf) -> Unit,
    onPick: (MovieDeck.Mode) -> Unit,
    grid: Boolean,
    onGrid: (Boolean) -> Unit,
) {
    // Falls back to Watched when the requested shelf isn't one of the lists.
    var selected by rememberSaveable { mutableStateOf(shelf.takeIf { it in LISTS }?.name ?: "Watched") }
    // The shelf is kept as its name, a String that rememberSaveable can save without a custom
    // saver. A name that no longer resolves through MovieShelf.of lands on Watched.
    val current = MovieShelf.of(selected) ?: MovieShelf.Watched
    var query by rememberSaveable { mutableStateOf("") }
    // Like the shelf, the sort is saved by name and turned back into a MovieSort on each
    // composition.
    var order by rememberSaveable { mutableStateOf(MovieSort.Watched.name) }
    // Plain remember rather than rememberSaveable, so the sort sheet is closed after recreation
    // while the chosen order is kept.
    var sorting by remember { mutableStateOf(false) }
    // Only seen shelves use the saved order; every other shelf is ordered by Watched. The saved
    // order is left untouched, so going back to a seen shelf restores it.
    val activeSort = if (current.seen) MovieSort.of(order) else MovieSort.Watched

    // Derived once per list, not once per composition.
    val counts = remember(all) { LISTS.associateWith { tab -> all.count { tab.has(it) } } }
    // Recomputed only when the films or the chosen shelf change; typing in the search box does not
    // refilter the shelf.
    val rows = remember(all, current) { all.filter { current.has(it) } }
    // Searching runs before ordering, so a new query or sort reuses the cached rows.
    val shown = remember(rows, query, activeSort) { current.order(MovieSearch.filter(rows, query), activeSort) }
    // Keyed on activeSort because grouping by rating or by month follows the sort.
    val groups = remember(shown, current, activeSort) { groupsOf(shown, current, activeSort) }

    // Created outside the list so that the scrollbar at the bottom of the box reads the same
    // scroll position.
    val state = rememberLazyListState()
    // Counts on the chips only once something is known about the lists.
    val showCounts = loaded || all.isNotEmpty()

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        PageBar("Мои списки", onBack, Modifier, true) {
            // Only shelves in ADDABLE get the add button, and it passes the current shelf to
            // onFind.
            if (current in ADDABLE) {
                IconButton(onClick = { onFind(current) }) {
                    Icon(Icons.Outlined.Add, "Добавить фильм в «${current.short}»")
                }
            }
        }

        // BoxWithConstraints provides maxWidth, which sets the poster column count.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val measurer = rememberTextMeasurer()
            val posterStyle = posterNameStyle()
            // Pixel width of the longest single word across all shown titles, or 0 when nothing is
            // shown; it is recomputed when the shown films or the text style change.
            val wordsFit = remember(shown, posterStyle, measurer) {
                shown.maxOfOrNull { widestWordWidth(it.title, posterStyle, measurer) } ?: 0
            }
            // Matches the poster rows, which are capped at 980dp with 16dp padding on each side.
            // For example, a 400dp screen gives 368dp.
            val gridWidth = minOf(maxWidth, 980.dp) - 32.dp
            // The narrowest cell that still fits that word, with the name padding on both sides
            // plus 4dp.
            val cellFloor = with(LocalDensity.current) { wordsFit.toDp() } + POSTER_NAME_PAD * 2 + 4.dp
            // One column per 116dp, kept between 3 and 8. For example, 368dp gives 3 columns and
            // 948dp gives 8.
            val columns = (gridWidth / 116.dp).toInt().coerceIn(3, 8)
            // Most columns whose cells still fit the widest title word.
            val fitting = (columns downTo 2).firstOrNull { (gridWidth - 10.dp * (it - 1)) / it >= cellFloor } ?: 2

            LazyColumn(
                Modifier.fillMaxSize(),
                state = state,
                contentPadding = barsPadding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Picking a chip also clears the query, so a search does not carry over to another
                // list. fadingEdges and horizontalScroll share one scroll state.
                item("chips") {
                    val scroll = rememberScrollState()
                    Row(
                        Modifier.widthIn(max = 980.dp).fillMaxWidth().fadingEdges(scroll).horizontalScroll(scroll).padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        LISTS.forEach { tab ->
                            AppChip(
                                selected = tab == current,
                                onClick = { selected = tab.name; query = "" },
                                label = { AppText(tab.short) },
                                leadingIcon = if (tab == current) ({ AppText("✓") }) else null,
                                count = if (showCounts) counts[tab] else null,
                            )
                        }
                    }
                }
                item("search") {
                    Row(
                        Modifier.widthIn(max = 980.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each keystroke updates query, which recomputes shown and so the groups.
                        AppTextField(
                            value = query,
                            onValueChange = { query = it },
                            Modifier.weight(1f),
                            leadingIcon = { Icon(Icons.Outlined.Search, null) },
                            placeholder = { AppText("Поиск по списку") },
                            singleLine = true,
                        )
                        Spacer(Modifier.width(10.dp))
                        // true stands for grid and false for rows; the chosen Boolean is passed to
                        // onGrid.
                        val modes = listOf(true to "Сеткой", false to "Строками")
                        SegmentedControl(modes, grid, Modifier.width(112.dp), 44.dp, { mode -> if (mode) Icons.Outlined.GridView else Icons.Outlined.TableRows }, true, onGrid)
                    }
                }

                // The sort chip appears only on seen shelves with at least two films, since
                // ordering fewer changes nothing.
                if (current.seen && rows.size > 1) {
                    item("sort") {
                        Row(Modifier.widthIn(max = 980.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                            AppChip(
                                selected = false,
                                onClick = { sorting = true },
                                label = { AppText(activeSort.title) },
                                leadingIcon = { Icon(Icons.Outlined.StarOutline, null, Modifier.size(15.dp)) },
                            )
                        }
                    }
                }

                // The Unsure shelf with films offers a shortcut into the deck in Unsure mode.
                if (current == MovieShelf.Unsure && rows.isNotEmpty()) {
                    item("sort-out") { Column(Modifier.readable().padding(horizontal = 16.dp)) { Group { ActionRow("Разобрать в подборе", Icons.Outlined.Style) { onPick(MovieDeck.Mode.Unsure) } } } }
                }

                // Until loaded, an empty list shows placeholders rather than the empty state.
                if (!loaded && rows.isEmpty()) {
                    // Four fixed-key placeholder boxes stand in for rows while the lists are still
                    // loading.
                    itemsIndexed(List(4) { it }, key = { _, it -> "skeleton-$it" }) { _, _ ->
                        Box(Modifier.readable().padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().height(56.dp).background(MaterialTheme.colorScheme.surfaceVariant))
                    }
                } else if (rows.isEmpty()) {
                    // The key includes the shelf name, so switching between two empty shelves
                    // gives a distinct item.
                    item("empty-${current.name}") { Box(Modifier.readable().padding(16.dp)) { ShelfEmpty(current, onFind = onFind, onPick = onPick) } }
                } else if (shown.isEmpty()) {
                    // Reached when the shelf has films but the query matched none; the action
                    // sends the user to search the catalogue for the current shelf.
                    item("nothing") {
                        Box(Modifier.readable().padding(16.dp)) {
                            EmptyState(
                                icon = Icons.Outlined.Search,
                                title = "Не нашли «${query.trim()}»",
                                body = "В «${current.short}» такого фильма нет. Поищите в каталоге — его можно отметить оттуда.",
                                action = "Найти в каталоге",
                                onAction = { onFind(current) },
                            )
                        }
                    }
                } else {
                    // A titled group gets a GroupTitle with its size. The single untitled group of
                    // an unseen shelf gets only an 8dp gap. Keys carry the group label so the same
                    // film id in different groups stays unique.
                    groups.forEach { (label, films) ->
                        if (label != null) item("t-${current.name}-$label") { GroupTitle(label, films.size, modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth()) }
                        else item("t-${current.name}-gap") { Spacer(Modifier.height(8.dp)) }
                        if (grid) {
                            // Uses fitting, not columns, so the widest title word is not broken
                            // across lines.
                            posterRows(films, fitting, label, current, catalog, client, onOpen)
                        } else {
                            // Each row is also handed the previous film in its group, which is
                            // null for the first.
                            itemsIndexed(films, key = { _, it -> "r-$label-${it.id}" }) { index, movie ->
                                MovieRow(movie, current, films.getOrNull(index - 1), onOpen, catalog, client)
                            }
                        }
                    }
                }

                // Total count, or matches out of the total while searching.
                if (rows.isNotEmpty()) {
                    // Shows the plain total when not searching; while searching it shows matches
                    // out of the shelf's total, e.g. "3 из 12".
                    item("count") { Hint(if (query.isBlank()) films(shown.size) else "${shown.size} из ${rows.size}", Modifier.readable().padding(horizontal = 22.dp, vertical = 10.dp)) }
                }
            }
            // Drawn over the list's right edge within the same box, so it spans only the list
            // area.
            VerticalScrollbarFor(state, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }

    // Placed outside the Column so it overlays the page. Picking an order stores its name and
    // closes the sheet in one step.
    if (sorting) SortSheet(activeSort, onDismiss = { sorting = false }, onSort = { order = it.name; sorting = false })
}

/**
 * Section titles for [films] in [current]. Films on a seen shelf group by rating or by
 * the month they were watched, following [activeSort]; other shelves form one untitled group.
 */
private fun groupsOf(
    films: List<MovieItem>,
    current: MovieShelf,
    activeSort: MovieSort,
): List<Pair<String?, List<MovieItem>>> {
    // Unseen shelves and empty results come back as one group with a null label, which the page
    // draws as a gap instead of a title.
    if (!current.seen || films.isEmpty()) return listOf(null to films)
    // Read once so every film is compared against the same current year.
    val now = LocalDate.now()
    // groupBy keeps keys in first-appearance order and films in their incoming order, so groups
    // and their contents follow the sort already applied to films.
    return films.groupBy { film ->
        if (activeSort == MovieSort.Rating) groupsOfRating(film) else groupsOfWatchedDate(now.year, film)
    }.toList()
}

/**
 * A rating of 8 gives "Оценка 8", and a missing rating gives "Без оценки".
 */
private fun groupsOfRating(movie: MovieItem): String = movie.rating?.let { "Оценка $it" } ?: "Без оценки"

private fun groupsOfWatchedDate(year: Int, movie: MovieItem): String {
    // watched is parsed as an ISO date. A missing or unparsable value is caught and grouped under
    // "Без даты" instead of throwing.
    val at = movie.watched?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return "Без даты"
    // monthValue runs from 1 to 12, hence the −1 to index MONTHS.
    val month = MONTHS[at.monthValue - 1]
    // The year is appended only for other years: March of this year gives "Март", while a March of
    // another year gives "Март" followed by that year.
    return month + if (at.year != year) " ${at.year}" else ""
}

/**
 * Month names in calendar order, indexed from 0.
 */
private val MONTHS = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")

/** Shelves whose page offers adding a film. */
private val ADDABLE = setOf(MovieShelf.Want, MovieShelf.Watched)

/** Lays [films] out as poster rows of [columns] cells; a short last row is padded with empty space. */
private fun LazyListScope.posterRows(
    films: List<MovieItem>,
    columns: Int,
    group: String?,
    current: MovieShelf,
    catalog: LoadedCatalog?,
    client: HappierClient,
    onOpen: (MovieItem) -> Unit,
) {
    // Splits films into rows of the given size. For example, 7 films in 3 columns become rows of
    // 3, 3 and 1.
    val rows = films.chunked(columns)
    // The key combines group, row index and the row's first film id.
    items(rows.size, key = { "g-$group-$it-${rows[it].first().id}" }) { at ->
        val row = rows[at]
        Row(Modifier.widthIn(max = 980.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Loops over every column, not only the films present, so a short last row is filled
            // with weighted spacers and its cells keep the same width as full rows.
            repeat(columns) { column ->
                val movie = row.getOrNull(column)
                if (movie == null) {
                    Spacer(Modifier.weight(1f))
                } else {
                    PosterCell(
                        title = movie.title,
                        cover = rememberCover(remember(movie, catalog) { catalog?.let { MovieDeck.described(movie, it) } }, client),
                        rating = movie.rating.takeIf { current.seen },
                        onClick = { onOpen(movie) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Lists every MovieSort and marks the one passed in. Picking one only calls onSort, which in
 * MovieShelfPage also closes the sheet.
 */
@Composable
private fun SortSheet(current: MovieSort, onDismiss: () -> Unit, onSort: (MovieSort) -> Unit) {
    AdaptiveSheet(onDismiss) {
        AppText("Порядок", Modifier.padding(horizontal = 24.dp, vertical = 4.dp), style = MaterialTheme.typography.titleLarge)
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            Group {
                // Watched gets a calendar icon in blue; every other sort gets a star in amber.
                MovieSort.entries.forEach { sort ->
                    ChoiceRow(
                        label = sort.title,
                        selected = sort == current,
                        icon = if (sort == MovieSort.Watched) Icons.Outlined.CalendarMonth else Icons.Outlined.StarOutline,
                        hue = if (sort == MovieSort.Watched) Hue.Blue else Hue.Amber,
                    ) { onSort(sort) }
                }
            }
        }
    }
}

@Composable
private fun ShelfEmpty(shelf: MovieShelf, onFind: (MovieShelf) -> Unit, onPick: (MovieDeck.Mode) -> Unit) {
    // Picks a message per shelf. Watched's action opens search for Watched, and Rewatch, Unsure
    // and Want open the deck in New mode. Skip has no action.
    when (shelf) {
        MovieShelf.Skip -> EmptyState(
            icon = statusIcon(shelf.status),
            title = "Здесь пока пусто",
            body = "Сюда попадают фильмы, которые вы не раз отложили в «Подборе» с ответом «Не смотрел».",
        )
        MovieShelf.Rewatch -> EmptyState(statusIcon(shelf.status), "Здесь пока пусто", "Сюда попадают фильмы с ответом «Ещё раз» — те, что хочется пересмотреть. Ответить так можно в подборе или на карточке фильма.", action = "Открыть подбор") { onPick(MovieDeck.Mode.New) }
        MovieShelf.Unsure -> EmptyState(statusIcon(shelf.status), "Разбирать нечего", "Фильмы, про которые вы не помните, смотрели или нет, появятся здесь. Всё разобрано — новые фильмы ждут в подборе.", action = "Открыть подбор") { onPick(MovieDeck.Mode.New) }
        MovieShelf.Watched -> EmptyState(statusIcon(shelf.status), "Здесь будут просмотренные фильмы", "Найдите фильм по названию, отметьте в подборе или скажите ассистенту: «запиши в фильмы „Достать ножи“, оценка 8».", action = "Добавить в просмотренные") { onFind(MovieShelf.Watched) }
        MovieShelf.Want -> EmptyState(statusIcon(shelf.status), "Здесь будет то, что хочется посмотреть", "Листайте подбор: карточка вправо — в этот список. Или найдите фильм по названию.", action = "Открыть подбор") { onPick(MovieDeck.Mode.New) }
    }
}
