package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.HJson
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/*
 * The frozen snapshot the app reads, behind the common [MovieCatalog] contract. Its match resolves a
 * platform listing through MovieLinker and accepts only a Found link. The in-memory indices keep
 * lookups by id and by exact name O(1).
 */
class LoadedCatalog(val films: List<FoundMovie>) : MovieCatalog {

    private val byKinopoisk = HashMap<Long, FoundMovie>()
    private val byImdb = HashMap<String, FoundMovie>()
    private val byWikidata = HashMap<Long, FoundMovie>()
    private val byName = HashMap<String, MutableList<FoundMovie>>()    // every normalised known name → its films

    init {
        // For each index the first film in catalog order keeps a duplicate id, and later films
        // with the same id cannot be found through it.
        for (f in films) f.kinopoiskId?.let { byKinopoisk.putIfAbsent(it, f) }
        for (f in films) f.imdbId?.let { byImdb.putIfAbsent(it, f) }
        for (f in films) f.wikidata?.let { byWikidata.putIfAbsent(it, f) }
        // Every known name of a movie — title, original and its Wikipedia article names — as an exact normalised key.
        for (f in films) for (n in names(f).map(MovieSearch::norm).filter { it.isNotEmpty() }.distinct()) byName.getOrPut(n) { ArrayList() }.add(f)
    }

    /** A page of [PAGE] films in the catalog's own order. */
    override suspend fun page(page: Int): List<FoundMovie> = films.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)

    /** A page of [PAGE] films chosen by the filter, in the show order. */
    override suspend fun page(page: Int, filter: MovieFilter): List<FoundMovie> = ordered(filter).drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)

    /* The show order: fame divided by 1 + age / AGE_HALF, so a film AGE_HALF years old counts half
       and a film without a year counts as current. The last filter and year with its ordering is cached. */
    private var order: Pair<Pair<MovieFilter, Int>, List<FoundMovie>>? = null

    /**
     * A year after the current one counts as age 0. With fame 10, a film 6 years old scores 10 / 2
     * = 5 and one 12 years old scores 10 / 3 ≈ 3.3.
     */
    fun ordered(filter: MovieFilter, year: Int = LocalDate.now().year): List<FoundMovie> {
        // Only the last filter and year pair is kept, and a hit needs both to be equal. A hit
        // returns the same list instance as before.
        order?.takeIf { it.first == (filter to year) }?.let { return it.second }
        val chosen = chosen(filter, year)
        // With chosen years the catalog's own order stays.
        val list = if (filter.yearsChosen) chosen
        else chosen.sortedByDescending { it.fame / (1.0 + (year - (it.year ?: year)).coerceAtLeast(0) / AGE_HALF) }
        // This replaces the earlier cache entry, so switching between two filters recomputes the
        // order each time.
        order = (filter to year) to list
        return list
    }

    /** Films matching the filter; unless years or names are chosen, films older than [FRESH_YEARS] are left out. */
    fun chosen(filter: MovieFilter, year: Int = LocalDate.now().year): List<FoundMovie> = films.filter {
        // A film without a year counts as the current year, so it always passes the freshness
        // test. In 2025 with FRESH_YEARS 35, films from 1990 on are kept.
        filter.matches(it) && (filter.yearsChosen || filter.namesChosen || (it.year ?: year) >= year - FRESH_YEARS)
    }

    /** Search by name: every query word must occur in a film's names or year. Films with a name starting with the whole query come first, then the other substring hits, then fuzzy hits while the result is not full; each group in catalog order. */
    fun search(query: String, limit: Int = 40): List<FoundMovie> {
        val words = MovieSearch.words(query)
        // A query with no words, such as a blank one, matches nothing instead of everything.
        if (words.isEmpty()) return emptyList()
        val norm = MovieSearch.norm(query)
        // Hits that start with the query stop the scan once the limit is reached, and other
        // substring hits stop being collected at the limit. Because starts come first, take(limit)
        // always keeps the best group.
        val starts = ArrayList<Int>(); val partial = ArrayList<Int>()
        outer@ for ((i, s) in searchable.withIndex()) {
            if (words.any { it !in s.hay }) continue
            if (s.names.any { it.startsWith(norm) }) { starts.add(i); if (starts.size >= limit) break@outer }
            else if (partial.size < limit) partial.add(i)
        }
        val exact = (starts + partial).take(limit)
        // A full exact result skips the slower fuzzy pass.
        if (exact.size >= limit) return exact.map(films::get)
        val taken = exact.toHashSet()
        // Fuzzy pass: every word must occur in the haystack or be near one of the film's tokens.
        val tail = ArrayList<Int>()
        for ((i, s) in searchable.withIndex()) {
            if (i in taken) continue
            // The fuzzy pass stops as soon as both groups together reach the limit.
            if (words.all { it in s.hay || MovieSearch.near(s.tokens, it) }) { tail.add(i); if (exact.size + tail.size >= limit) break }
        }
        return (exact + tail).map(films::get)
    }

    /* Precomputed per film: the normalised haystack (names and year), the normalised names, and lazily its tokens for fuzzy matching. */
    private class Searchable(val hay: String, val names: List<String>, words: () -> List<String>) { val tokens by lazy(words) }
    /**
     * Entries line up with films by position, and the index lookups through films::get depend on
     * that.
     */
    private val searchable by lazy {
        films.map { f ->
            val names = names(f)
            // A film without a year adds nothing to the haystack because the null is dropped
            // before joining.
            Searchable(MovieSearch.norm((names + listOf(f.year?.toString())).filterNotNull().joinToString(" ")), names.map(MovieSearch::norm)) { MovieSearch.tokens(names) }
        }
    }

    /** Name table over all films, built on first use. */
    val names: MovieNames by lazy { MovieNames(films) }

    fun film(wikidata: Long): FoundMovie? = byWikidata[wikidata]

    fun byImdb(id: String): FoundMovie? = byImdb[id]

    fun byKinopoisk(id: Long): FoundMovie? = byKinopoisk[id]
    /** Every film with this normalised name among its known names. */
    fun named(norm: String): List<FoundMovie> = byName[norm].orEmpty()

    /** Resolves the item through MovieLinker; only a Found link yields a film. */
    override fun match(item: MovieItem): FoundMovie? = when (val link = MovieLinker.resolve(item, this)) { is MovieLinker.Link.Found -> link.film; else -> null }

    companion object {
        const val SCHEMA = 1L
        const val PAGE = 50     // films per page
        const val AGE_HALF = 6.0          // age in years at which a film's fame counts half in the show order
        const val FRESH_YEARS = 35        // films older than this are left out unless years or names are chosen
        fun parse(bytes: ByteArray): LoadedCatalog {
            // Bytes whose root is not a JSON object fail here with a cast exception.
            val root = HJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
            // A missing or different schema number throws IllegalStateException and no catalog is
            // built.
            check((root["schema"] as? JsonPrimitive)?.longOrNull == SCHEMA) { "Неизвестный формат каталога фильмов" }
            // A missing films array gives an empty catalog, and unreadable records are dropped.
            return LoadedCatalog((root["films"] as? JsonArray)?.mapNotNull(::film) ?: emptyList())
        }
        /** Every searchable name of a film: title, original, and the Russian/English Wikipedia article names, without normalised duplicates. */
        fun names(f: FoundMovie): List<String> {
            // Names are compared in normalised form, so the first of title, original, ruWiki and
            // enWiki wins among equal ones.
            val seen = HashSet<String>()
            return listOfNotNull(
                f.title, f.original,
                f.ruWiki?.let(MovieSearch::article), f.enWiki?.let(MovieSearch::article),
            ).filter { seen.add(MovieSearch.norm(it)) }
        }

        // A record without a title is skipped; critics named after Kinopoisk are dropped.
        private fun film(e: JsonElement): FoundMovie? {
            val o = e as? JsonObject ?: return null
            val title = o.text("t") ?: return null
            return FoundMovie(
                title, o.text("o"),
                year = (o["y"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1870..2200 },
                director = o.textList("d").joinToString(", ").takeIf(String::isNotEmpty),
                kinopoiskId = (o["kp"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 },
                wikidata = (o["q"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 },
                imdbId = o.text("im")?.takeIf { it.startsWith("tt") },
                genres = o.textList("g").joinToString(", ").takeIf(String::isNotEmpty),
                cast = o.textList("s").take(2).joinToString(", ").takeIf(String::isNotEmpty),
                studio = o.textList("a").joinToString(", ").takeIf(String::isNotEmpty),
                ruWiki = o.text("ru"), enWiki = o.text("en"),
                fame = (o["n"] as? JsonPrimitive)?.intOrNull ?: 0,
                critics = (o["c"] as? JsonArray)?.mapNotNull { r -> val a = r as? JsonArray ?: return@mapNotNull null; val v = a.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }; if (v.size < 2 || v[0].isEmpty() || v[1].isEmpty() || Regex("кинопоиск|kinopoisk", RegexOption.IGNORE_CASE).containsMatchIn(v[0])) null else Critic(v[0], v[1], v.getOrElse(2) { "" }) } ?: emptyList(),
            )
        }

        /**
         * A blank value is treated the same as an absent key.
         */
        private fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)
        private fun JsonObject.textList(k: String): List<String> = (this[k] as? JsonArray)?.mapNotNull { text0((it as? JsonPrimitive)?.contentOrNull) } ?: emptyList()
        private fun text0(s: String?) = s?.takeIf(String::isNotBlank)
    }
}
