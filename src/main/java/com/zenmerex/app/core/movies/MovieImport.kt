/*
 * Imports films from an old plain-text note into the movie list, then keeps that list tidy.
 * fromNote turns each qualifying line into a FoundMovie by peeling off, in order, a date, the
 * title, a bracketed block (original title, year, director, cast) and a trailing note. merge
 * matches each FoundMovie against the list with sameFilm. It adds unmatched ones under stableId
 * ids and fills only the empty fields of matched ones. doubles, alike, absorb and together work on
 * the list itself: they find duplicate groups and similar records, and fold one record into
 * another.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.Crypto
import java.util.UUID

/**
 * Перенос старой заметки «Фильмы к посмотрению» в список.
 */
object MovieImport {
    /**
     * Patterns for fromNote: ITEM's group 1 is the item text, NOTE_DAY's groups are read as day,
     * month, year, ISO_DAY's as year, month, day, and YEAR's whole match is parsed as the year.
     */
    private val ITEM = Regex("")
    private val NOTE_DAY = Regex("")
    private val ISO_DAY = Regex("")
    private val YEAR = Regex("")

    /**
     * Used only by together, to keep a keeper already marked as seen from being overwritten.
     */
    private val SEEN_OR_REWATCH = setOf(MovieStatus.Watched, MovieStatus.Rewatch)

    /** Статусы, которые становятся «просмотрено», если в заметке есть оценка или дата. */
    private val WATCHED_BY_FILE = setOf(MovieStatus.Want, MovieStatus.Unsure)

    /** Заметка с просмотренным: определяется по заголовку. */
    fun isWatchedNote(title: String): Boolean {
        // Case and the letter ё are folded first, so headings match however they were typed.
        val t = title.lowercase().replace('ё', 'е')
        val heading = t.contains("") || t.contains("")
        return heading && t.contains("посмотрел|просмотрен".toRegex())
    }

    /** Пункты старой (архивной) заметки «Фильмы к посмотрению»: строки с пунктом либо с датой. */
    fun fromNote(text: String): List<FoundMovie> = text.lineSequence().mapNotNull { raw ->
        // 1) сам пункт списка
        val rest = ITEM.find(raw)?.groupValues?.get(1)
            // 2) или строка, в которой есть дата заметки
            ?: raw.trim().takeIf { NOTE_DAY.find(it) != null }
            ?: return@mapNotNull null

        // The parsing below works by cutting s from the left, so each step sees only what earlier
        // steps left.
        var s = rest.trim()
        // дату вырезаем целиком и раскладываем в ГГГГ-ММ-ДД
        var watched: String? = null
        // NOTE_DAY is tried first, and ISO_DAY only when it finds nothing. In both cases
        // everything up to the end of the match is dropped, even when day() rejects the values and
        // watched stays null.
        NOTE_DAY.find(s)?.let { m ->
            watched = day(m.groupValues[3], m.groupValues[2], m.groupValues[1])
            s = s.substring(m.range.last + 1)
        } ?: ISO_DAY.find(s)?.let { m ->
            watched = day(m.groupValues[1], m.groupValues[2], m.groupValues[3])
            s = s.substring(m.range.last + 1)
        }

        // 3) заголовок: в кавычках-«ёлочках», иначе — до первого разделителя
        val title: String
        if (s.startsWith("")) {
            // A quoted title runs to the first closing guillemet; without one the line is skipped.
            val close = s.indexOf('\u00BB')
            if (close <= 0) return@mapNotNull null
            title = s.substring(1, close).trim()
            s = s.substring(close + 1).trim()
        } else {
            // Otherwise the title ends at the earliest separator found past index 0, or at the end
            // of the string if none is found.
            val idx = listOf(s.indexOf(" ("), s.indexOf(""), s.indexOf(""))
                .filter { it > 0 }.minOrNull() ?: s.length
            title = s.substring(0, idx).trim()
                .trim(*charArrayOf())
            s = s.substring(idx).trim()
        }
        // Lines whose title comes out empty yield no film.
        if (title.isEmpty()) return@mapNotNull null

        // 4) оригинал, год, режиссёр и актёры внутри первой скобки
        var original: String? = null
        var year: Int? = null
        var director: String? = null
        var cast: String? = null
        if (s.startsWith("(")) {
            // closing returns s.length for an unbalanced bracket, so inner then takes the rest of
            // the string and minOf keeps the next substring in range. For "(Heat, 1995) great",
            // close is 11, inner is "Heat, 1995" and s becomes "great".
            val close = closing(s)
            val inner = s.substring(1, close).trim()
            s = s.substring(minOf(close + 1, s.length)).trim()
            // Text before the year becomes the original title unless it repeats the title. Text
            // after it is split: two or more parts give a director plus cast joined with "; ", and
            // one part is cast alone. Without a year the whole bracket becomes the original title.
            YEAR.find(inner)?.let { ym ->
                year = ym.value.toInt()
                val before = inner.substring(0, ym.range.first).trim().trimEnd(',', ';').trim()
                original = before.takeIf { it.isNotEmpty() && it != title }
                val tail = inner.substring(ym.range.last + 1).trim().trimStart(*charArrayOf()).trim()
                if (tail.isNotEmpty()) {
                    val parts = tail.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                    if (parts.size >= 2) {
                        director = parts.first()
                        cast = parts.drop(1).joinToString("; ")
                    } else {
                        cast = parts.firstOrNull()
                    }
                }
            } ?: run { original = inner.takeIf { it.isNotEmpty() } }
        }

        // 5) остаток строки — примечание
        val note = s.trimStart(*charArrayOf()).trim().takeIf { it.isNotEmpty() }

        // Only fields read from the line are set; the others keep FoundMovie's defaults.
        FoundMovie(title, original, year, watched, note = note, director = director, cast = cast)
    }.toList()

    /**
     * Tracks nesting depth and returns the index where the first bracket closes, or s.length if it
     * never does.
     */
    private fun closing(s: String): Int {
        var depth = 0
        for (i in s.indices) {
            if (s[i] == '(') depth++
            if (s[i] == ')') { depth -= 1; if (depth == 0) return i }
        }
        return s.length
    }

    /**
     * Arguments come in year, month, day order. Any part that is not a number or is out of range
     * gives null. Month and day are padded, so month 5 becomes "05".
     */
    private fun day(y: String, m: String, d: String): String? {
        val mm = m.toIntOrNull()?.takeIf { it in 1..12 } ?: return null
        val dd = d.toIntOrNull()?.takeIf { it in 1..31 } ?: return null
        val yy = y.toIntOrNull()?.takeIf { it in 1900..2200 } ?: return null
        return "$yy-${mm.toString().padStart(2, '0')}-${dd.toString().padStart(2, '0')}"
    }

    /**
     * Детерминированный id из kinopoiskId (или названия+года).
     */
    fun stableId(f: FoundMovie): String {
        // The key is the kinopoisk id if present, else the normalized title, a colon and the year
        // (empty when unknown). The first 16 bytes of the prefixed SHA-256 give 32 hex digits,
        // which are laid out in 8-4-4-4-12 groups, so the same film always gets the same id.
        val key = f.kinopoiskId?.let { "$it" } ?: (MovieSearch.idName(f.title) + ":" + (f.year ?: ""))
        val hex = Crypto.sha256(("zenmerex-movie:$key").encodeToByteArray()).take(16)
            .joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
    }

    /** Тот же фильм: по вики-id, иначе по id кинопоиска, иначе по названию и году. */
    fun sameFilm(item: MovieItem, movie: FoundMovie): Boolean {
        // Checks run in priority order. A shared id present on both sides decides alone, and
        // differing years rule a match out. Otherwise any normalized title or original of the
        // movie must equal one of the item's.
        if (item.wikidata != null && movie.wikidata != null) return item.wikidata == movie.wikidata
        if (item.kinopoiskId != null && movie.kinopoiskId != null) return item.kinopoiskId == movie.kinopoiskId
        if (item.year != null && movie.year != null && item.year != movie.year) return false
        val names = (listOfNotNull(item.title, item.original)).map { MovieSearch.norm(it) }.filter { it.isNotEmpty() }.toSet()
        return (listOfNotNull(movie.title, movie.original)).map { MovieSearch.norm(it) }.any { it.isNotEmpty() && it in names }
    }

    /**
     * added counts new records, filled counts changed existing ones, and same counts matches that
     * changed nothing.
     */
    data class Result(val added: Int, val filled: Int, val same: Int) {
        val total get() = added + filled + same
    }

    /**
     * Слияние найденных в заметке фильмов со списком. Возвращает добавленные и изменённые записи и счётчики.
     */
    fun merge(
        list: Collection<MovieItem>,
        found: List<FoundMovie>,
        now: Long,
        by: String,
        idFor: (FoundMovie) -> String = { stableId(it) },
        newId: () -> String = { UUID.randomUUID().toString().lowercase() },
    ): Pair<List<MovieItem>, Result> {
        // New films go into working too, so a later note line for the same film merges into the
        // record just added.
        var working = list.toMutableList()
        var same = 0
        val touched = LinkedHashMap<String, MovieItem>()
        val newIds = HashSet<String>()
        for (f in found) {
            val idx = working.indexOfFirst { sameFilm(it, f) }
            if (idx < 0) {
                // The stable id is replaced by newId() only when a record already uses it.
                working.add(MovieItem(
                    id = idFor(f).let { if (working.any { m -> m.id == it }) newId() else it },
                    title = f.title, original = f.original, year = f.year,
                    watched = f.watched, rating = f.rating, note = f.note,
                    director = f.director, cast = f.cast, kinopoiskId = f.kinopoiskId,
                    createdAt = now, updatedAt = now, by = by, updatedBy = by,
                    status = f.status, wikidata = f.wikidata, imdbId = f.imdbId, genres = f.genres,
                ))
                // touched keeps one entry per id in first-touch order; newIds tells added records
                // apart from filled ones.
                val added0 = working.last(); touched[added0.id] = added0; newIds.add(added0.id)
            } else {
                val x = working[idx]
                // Existing values always win, and the note only fills gaps.
                val y = x.copy(
                    original = x.original ?: f.original?.takeIf { it != x.title },
                    year = x.year ?: f.year,
                    // дата заметки дополняет дату на карточке, а не затирает
                    watched = x.watched ?: f.watched,
                    rating = x.rating ?: f.rating,
                    note = x.note ?: f.note,
                    director = x.director ?: f.director,
                    cast = x.cast ?: f.cast,
                    kinopoiskId = x.kinopoiskId ?: f.kinopoiskId,
                    // оценка или дата из заметки означают, что фильм уже посмотрен
                    status = when {
                        // An unmarked record takes the note's status, or becomes Watched when the
                        // note carries a rating or date. A Want or Unsure record becomes Watched
                        // only on a rating or date with no explicit status.
                        x.unmarked && f.status != null -> f.status
                        x.unmarked && (f.rating != null || f.watched != null) -> MovieStatus.Watched
                        x.status in WATCHED_BY_FILE && f.status == null && (f.rating != null || f.watched != null) ->
                            MovieStatus.Watched
                        else -> x.status
                    },
                    wikidata = x.wikidata ?: f.wikidata,
                    imdbId = x.imdbId ?: f.imdbId,
                    genres = x.genres ?: f.genres,
                    unmarked = x.unmarked && f.status == null && f.rating == null && f.watched == null,
                )
                // A no-op match counts as same only if this run has not already touched that
                // record.
                if (y == x) {
                    if (x.id !in touched) same += 1
                } else { working[idx] = y; touched[x.id] = y }
            }
        }
        // Two note lines for one new film, the second with a rating, give one added record and
        // Result(1, 0, 0).
        return touched.values.toList() to Result(newIds.size, touched.size - newIds.size, same)
    }

    /** Ключи поиска дублей: нормализованные названия и внешние id. */
    private fun doublesKeys(item: MovieItem) =
        (listOfNotNull(item.title, item.original).map { MovieSearch.norm(it) }.filter { it.isNotEmpty() }.distinct()) +
            listOfNotNull(item.kinopoiskId?.let { "$it" }, item.wikidata?.let { "$it" })

    /**
     * Wraps b as a FoundMovie so that duplicates follow the same rules as imports.
     */
    private fun doublesSame(a: MovieItem, b: MovieItem) = sameFilm(
        a,
        FoundMovie(b.title, b.original, b.year, kinopoiskId = b.kinopoiskId, wikidata = b.wikidata),
    )

    /**
     * Группы дублей. Возвращает пары (запись, которую оставить, остальные дубли).
     */
    fun doubles(items: Collection<MovieItem>): List<Pair<MovieItem, List<MovieItem>>> {
        // Sorting by id makes the groups and keepers independent of the input order.
        val all = items.sortedBy { it.id } // сверяем в одном порядке
        val keys = HashMap<String, MutableList<MovieItem>>()
        for (item in all) {
            // Each item is indexed under every one of its keys, so near only compares items
            // sharing a name or id.
            for (k in doublesKeys(item)) keys.getOrPut(k) { mutableListOf() }.add(item)
        }
        // соседи записи по общим ключам, совпадающие с ней как фильм
        fun near(x: MovieItem) =
            doublesKeys(x).flatMap { keys[it] ?: emptyList() }
                .filter { it.id != x.id && doublesSame(it, x) }.distinctBy { it.id }
        val taken = HashSet<String>()
        val result = mutableListOf<Pair<MovieItem, List<MovieItem>>>()
        for (item in all) {
            if (item.id in taken) continue
            // группа упорядочена по id, оставляем запись с наименьшим id
            val group = (listOf(item) + near(item)).distinctBy { it.id }.sortedBy { it.id }
            // A group is built only from its smallest id, the keeper. Records whose smaller-id
            // neighbour was already processed are skipped here.
            if (group.size >= 2 && group.first().id == item.id) {
                // каждая пара в группе должна совпадать как фильм
                val distinct = group.any { a -> group.any { b -> a.id != b.id && !doublesSame(a, b) } }
                // и все соседи каждого участника уже входят в группу
                val closed = group.all { g -> near(g).all { t -> group.any { m -> m.id == t.id } } }
                // Members are taken even when the group is rejected. With a~b and b~c but not a~c,
                // the group [a,b] fails closure because b's neighbour c is outside it. Later c is
                // skipped because b precedes it, so the chain yields nothing.
                group.forEach { taken.add(it.id) }
                if (!distinct && closed) result.add(item to group.drop(1))
            }
        }
        return result
    }

    /**
     * Записи списка, похожие на [item] по названию и году.
     */
    fun alike(item: MovieItem, list: Collection<MovieItem>): List<MovieItem> {
        // когда вики-id есть у обоих, по названию не сравниваем
        val names = listOfNotNull(item.title, item.original)
        // Pairs where both sides have a wiki id are never reported; the rest are judged by
        // MovieSearch.alike on names and years.
        return list.filter { it.id != item.id && (it.wikidata == null || item.wikidata == null) &&
            MovieSearch.alike(names, item.year, listOfNotNull(it.title, it.original), it.year) }
    }

    /**
     * Перенос второго дубля в первого: пустые поля берутся у второго, заметки склеиваются.
     */
    fun absorb(keeper: MovieItem, double: MovieItem): MovieItem {
        // заметка второго добавляется, если её ещё нет в заметке первого
        fun both(a: String?, b: String?): String? {
            // A blank second note keeps the first, and one already contained in the first is not
            // repeated; otherwise they are joined by a blank line.
            if (b.isNullOrBlank()) return a
            if (a != null && a.contains(b.trim())) return a
            return if (!a.isNullOrBlank()) a.trimEnd() + "\n\n" + b.trim() else b
        }
        // notInCatalog and unmarked survive only when both records have them; an unmarked keeper
        // takes the double's status if the double is marked.
        return keeper.copy(
            original = keeper.original ?: double.original?.takeIf { it != keeper.title },
            year = keeper.year ?: double.year,
            watched = keeper.watched ?: double.watched,
            rating = keeper.rating ?: double.rating,
            note = both(keeper.note, double.note),
            director = keeper.director ?: double.director,
            cast = keeper.cast ?: double.cast,
            kinopoiskId = keeper.kinopoiskId ?: double.kinopoiskId,
            wikidata = keeper.wikidata ?: double.wikidata,
            imdbId = keeper.imdbId ?: double.imdbId,
            genres = keeper.genres ?: double.genres,
            notInCatalog = keeper.notInCatalog && double.notInCatalog,
            unmarked = keeper.unmarked && double.unmarked,
            status = if (keeper.unmarked && !double.unmarked) double.status else keeper.status,
        )
    }

    /**
     * Всё из [absorb], и ещё отметка второго, если он отмечен как просмотренный, а первый — нет.
     */
    fun together(keeper: MovieItem, double: MovieItem): MovieItem {
        val item = absorb(keeper, double)
        // The double's status is adopted only when the double is marked, its state counts as seen
        // and the keeper's marked value is neither Watched nor Rewatch.
        if (double.unmarked || keeper.marked in SEEN_OR_REWATCH || !double.state.seen) return item
        return item.copy(status = double.status, unmarked = false)
    }
}
