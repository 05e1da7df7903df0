package com.zenmerex.app.core.movies

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Store-aware stack of film cards, shared between the new and the unsure modes: it matches found films
// against the stored ones, drops what's already answered or passed, mixes in rewatch reminders and undoes.
// New mode pages through the catalog; unsure mode shows the films marked as unsure.
class MovieDeck(
    private val store: MovieStore,
    private val catalog: MovieCatalog,
    val mode: Mode,
    private val scope: CoroutineScope,
    val filter: MovieFilter = MovieFilter(),
    inherit: MovieDeck? = null,
) {
    enum class Mode { New, Unsure }

    companion object {
        /**
         * The fill loop stops once this many cards are queued, so each answer tops the queue back
         * up to eight.
         */
        const val DEPTH = 8
        /**
         * One fill call reads at most this many catalog pages, so a filter that hides nearly
         * everything cannot loop through the whole catalog at once.
         */
        const val PAGES = 12
        const val REMIND_EVERY = 15   // one reminder roughly every 15 fresh cards
        const val AGAIN_YEARS = 3L    // watched longer ago than this makes a film a reminder candidate
        const val REMIND_MS = 180L * 86_400_000L

        /** The catalog's films named like [query], best first (the find page's catalog half). */
        fun searchCatalog(catalog: LoadedCatalog, query: String): List<FoundMovie> = catalog.search(query)

        // a stored film as the deck sees it
        fun found(m: MovieItem): FoundMovie = FoundMovie(m.title, m.original, m.year, m.watched, m.rating, m.note,
            m.director, m.cast, m.kinopoiskId, m.status, m.wikidata, m.imdbId, m.genres)

        // the stored film, with gaps filled from the catalog's match so the card tells what the film is
        fun described(m: MovieItem, catalog: MovieCatalog?): FoundMovie {
            val movie = found(m)
            val match = catalog?.match(m) ?: return movie
            return movie.copy(
                original = movie.original ?: match.original,
                year = movie.year ?: match.year,
                director = movie.director ?: match.director,
                cast = movie.cast ?: match.cast,
                kinopoiskId = movie.kinopoiskId ?: match.kinopoiskId,
                wikidata = movie.wikidata ?: match.wikidata,
                imdbId = movie.imdbId ?: match.imdbId,
                genres = movie.genres ?: match.genres,
                studio = match.studio,
                ruWiki = match.ruWiki,
                enWiki = match.enWiki,
                critics = match.critics,
                studios = match.studios,
                fame = match.fame,
            )
        }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    data class Card(val film: FoundMovie, val existing: MovieItem? = null) {
        val again get() = existing?.marked?.seen == true
        // the card's identity: the stored id, else the wikidata id, else the import's stable id
        val key get() = existing?.id
            ?: film.wikidata?.let { "wd:$it" }
            ?: MovieImport.stableId(film)
        // the identity of the film itself for passes, preferring the wikidata id
        val passKey get() = film.wikidata?.let { "wd:$it" } ?: key
        // every id a pass may have been saved under
        val passKeys get() = listOfNotNull(passKey, existing?.id, key).distinct()
    }

    private class Done(val card: Card, val result: Deferred<MovieStore.Answered?>?,
                        val passed: String? = null, val was: MoviePass? = null)

    private val history = ArrayList<Done>()
    private val seen = HashSet<String>()
    private val fillLock = Mutex()
    private var page = 1
    private var sinceReminder = 0
    private var job: Job? = null
    // watched films last seen more than AGAIN_YEARS ago, oldest first; built on first use
    private val reminders by lazy {
        val today = java.time.LocalDate.now()
        ArrayDeque(store.items.value.values.map { it.item }
            .filter { !it.unmarked && it.state == MovieStatus.Watched && it.watched != null &&
                runCatching { java.time.LocalDate.parse(it.watched).plusYears(AGAIN_YEARS) < today }.getOrDefault(false) }
            .sortedBy { it.watched })
    }

    init {
        // what has already been passed stays passed (carried over from the previous deck)
        inherit?.let {
            history += it.history; seen += it.seen
            _state.value = _state.value.copy(canUndo = history.isNotEmpty())
        }
        if (mode == Mode.Unsure) {
            val cards = store.items.value.values.map { it.item }
                .filter { it.marked == MovieStatus.Unsure }
                .sortedBy { it.createdAt }
                .map { Card(described(it, catalog), it) }
                // answered films stay out
                .filter { !store.hidden(it.passKeys) }
            // Setting ended makes fill() return at once, so unsure mode never asks the catalog.
            _state.value = _state.value.copy(cards = cards, ended = true)   // the unsure pool is complete, nothing more to load
        } else fill()
    }

    fun fill() {
        if (mode != Mode.New || _state.value.ended) return
        // Only one fill runs at a time, so a call made during a running fill does nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            fillLock.withLock {
            try {
                _state.update { it.copy(loading = true, error = null) }
                var pages = 0
                while (_state.value.cards.size < DEPTH && pages < PAGES) {
                    pages++
                    val found = catalog.page(page, filter)
                    // The page moves on even when every film on it was hidden, so the next fill
                    // starts past it.
                    page++
                    if (found.isEmpty()) { _state.update { it.copy(ended = true) }; break }
                    val cards = withReminders(fresh(found))
                    // A card whose key is already queued is not added twice.
                    _state.update { s -> s.copy(cards = s.cards + cards.filter { c ->
                        s.cards.none { it.key == c.key } }) }
                }
            } catch (e: CancellationException) {
                _state.update { it.copy(loading = false) }   // replaced, not failed: no error
                // Cancellation is rethrown so the job still ends as cancelled.
                throw e
            } catch (e: Throwable) {
                // Cards gathered before the failure stay queued, and only the error is shown.
                _state.update { it.copy(error = why(e)) }
            }
            // This also runs after a failure, so loading is cleared on every path but
            // cancellation.
            _state.update { it.copy(loading = false) }
            }
        }
    }

    private fun fresh(found: List<FoundMovie>): List<Card> {
        // matches the found films against the stored ones, built once from the current store
        val index = MovieIndex(store.items.value.values.map { it.item })
        return found.mapNotNull { m ->
            val existing = index.find(m)
            val card = Card(m, existing)
            // a skipped film hides by its pass; other marked films hide when answered, when the filter
            // wants only unseen ones, or when passed; unmarked and unknown films hide only when passed
            val hidden = if (existing != null && !existing.unmarked)
                if (existing.state == MovieStatus.Skip)
                    store.hidden(card.passKeys, filter.chosen, existing)
                else !existing.state.seen || filter.onlyUnseen || store.hidden(card.passKeys, filter.chosen)
            else store.hidden(card.passKeys, filter.chosen)
            // films already answered in this session stay out too
            if (hidden || card.key in seen) null else card
        }
    }

    // after every REMIND_EVERY fresh cards, adds one rewatch reminder from the bank of old watches
    private fun withReminders(cards: List<Card>): List<Card> {
        // reminders only belong to the unseen-only deck
        if (!filter.onlyUnseen) return cards
        val out = ArrayList<Card>(cards.size + 1)
        for (c in cards) {
            out += c
            // The counter carries over between pages and fills. With 15, a reminder follows the
            // 15th, 30th and later fresh cards. While no reminder fits, it stays at or above 15,
            // so every following card tries again.
            if (++sinceReminder < REMIND_EVERY) continue
            // take the first reminder that is not answered, not reminded before and fits the filter;
            // the rejected ones are dropped from the bank
            while (reminders.isNotEmpty()) {
                // A reminder is removed even when rejected, and undo never puts it back.
                val m = reminders.removeFirst()
                val r = Card(described(m, catalog), m)
                if (r.key in seen || store.reminded(r.passKeys) || !filter.matches(r.film)) continue
                out += r; sinceReminder = 0
                break
            }
        }
        return out
    }

    fun answer(key: String, status: MovieStatus, explicit: Boolean = false) {
        // Only the top card can be answered. A stale key, or a key for a card further down, is
        // ignored.
        val card = _state.value.cards.firstOrNull()?.takeIf { it.key == key } ?: return
        // the pass as it stands: the stored one, or one derived from a skipped mark
        val seeded = store.passOf(card.passKeys)
            ?: card.existing?.takeIf { it.marked == MovieStatus.Skip }
                ?.let { MoviePass(card.passKey, it.updatedAt, it.updatedAt, 2) }
        // seen films: an explicit answer is recorded as is, want/rewatch become a rewatch, the rest is a pass;
        // a skip is a pass, marked as well when a pass existed and the film wasn't skipped yet
        val done = when {
            // An explicit answer on a seen film is stored as given, without turning it into a
            // rewatch.
            card.again && explicit -> Done(card, store.answerSoon(card.film, status, card.existing?.id))
            card.again -> when (status) {
                MovieStatus.Want, MovieStatus.Rewatch -> Done(card, store.answerSoon(card.film, MovieStatus.Rewatch, card.existing?.id))
                else -> { store.passSoon(card.passKey, seeded); Done(card, null, passed = card.passKey, was = seeded) }
            }
            status == MovieStatus.Skip -> { store.passSoon(card.passKey, seeded)
                var r: Deferred<MovieStore.Answered?>? = null
                // A skip is also stored as a mark only when a pass already existed and the film is
                // not marked Skip yet.
                if (seeded != null && card.existing?.marked != MovieStatus.Skip)
                    r = store.answerSoon(card.film, status, card.existing?.id)
                Done(card, r, passed = card.passKey, was = seeded) }
            else -> Done(card, store.answerSoon(card.film, status, card.existing?.id))
        }
        history += done
        // The key stays in seen so fresh() drops the film if a later page returns it.
        seen += card.key; _state.update { it.copy(cards = it.cards.drop(1), canUndo = true) }
        fill()
    }

    fun undo() {
        // Undo is last-in first-out, and entries inherited from the previous deck can be undone
        // here too.
        val d = history.removeLastOrNull() ?: return
        d.result?.let { store.undoSoon(it) }
        // the pass is restored to what it was before the answer
        d.passed?.let { store.unpassSoon(it, d.was) }
        seen -= d.card.key
        // The undone card goes back on top, even if it came from the previous deck.
        _state.update { it.copy(cards = listOf(d.card) + it.cards, canUndo = history.isNotEmpty()) }
    }

    data class State(
        val cards: List<Card> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        val ended: Boolean = false,
        val canUndo: Boolean = false,
    )

    private fun why(e: Throwable) = ErrorText.of(e, "Каталог фильмов не ответил")
}
