package com.zenmerex.app.core.movies

import com.zenmerex.app.core.kv.mergeText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Запись фильма. Поля с источников (год, режиссёр, актёры) могут отсутствовать.
 * Поле [note] — пользовательская заметка; разрешение конфликтов — [mergeText].
 *
 * Никаких прикладных инвариантов («есть rating ⇒ есть watched») на уровне модели
 * нет. Неизвестные поля [extra] сохраняются при round-trip.
 */
data class MovieItem(
    val id: String,
    val title: String,
    /** Оригинальное название. */
    val original: String? = null,
    val year: Int? = null,
    /** Дата просмотра строго YYYY-MM-DD. */
    val watched: String? = null,
    /** Оценка 1..10. */
    val rating: Int? = null,
    /** Пользовательская заметка. */
    val note: String? = null,
    val director: String? = null,
    /** Актёры одной строкой. */
    val cast: String? = null,
    /** Идентификатор Кинопоиска — для ссылки. */
    val kinopoiskId: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val by: String? = null,
    val updatedBy: String? = null,
    /** Отсутствует = просмотрено (см. [state]). */
    val status: MovieStatus? = null,
    /** Wikidata id (Q-), null если ещё не подобран. */
    val wikidata: Long? = null,
    /** IMDb id (tt...), null если ещё не подобран. */
    val imdbId: String? = null,
    /** Жанры одной строкой; null если не подобраны. */
    val genres: String? = null,
    /** Отметка «не в каталоге»; на диск пишется, только пока нет [wikidata]. */
    val notInCatalog: Boolean = false,
    /** Локальная отметка «ничего» (status:"none" на диске); переживает мерж. */
    val unmarked: Boolean = false,
    /** Неизвестные этой версии поля — переезжают без изменений. */
    val extra: Map<String, JsonElement> = emptyMap()
) {
    /** Нет статуса = просмотрено. */
    val state get() = status ?: MovieStatus.Watched
    /**
     * Текущая отметка: null при [unmarked], иначе [state].
     */
    val marked: MovieStatus?
        get() = when {
            // unmarked overrides status, so a stored status is hidden but kept.
            unmarked -> null
            else -> state
        }

    val kinopoiskUrl: String get() = kinopoiskUrl(kinopoiskId, title, year)

    fun toJson(): JsonObject {
        // Start from extra so unknown keys survive. Every known key after this is overwritten or
        // removed, so a stale copy from extra cannot win.
        val m = LinkedHashMap<String, JsonElement>(extra)
        m["v"] = JsonPrimitive(1)
        m["id"] = JsonPrimitive(id)
        m["title"] = JsonPrimitive(title)
        // null-поля удаляем из объекта, а не пишем явным null.
        putOrRemove(m, "original", original?.takeIf { it.isNotBlank() })
        putOrRemove(m, "year", year)
        putOrRemove(m, "watched", watched)
        putOrRemove(m, "rating", rating)
        putOrRemove(m, "note", note?.takeIf { it.isNotBlank() })
        putOrRemove(m, "director", director?.takeIf { it.isNotBlank() })
        putOrRemove(m, "cast", cast?.takeIf { it.isNotBlank() })
        putOrRemove(m, "kinopoisk", kinopoiskId)
        // status: unmarked → "none"; есть статус → его ключ; нет статуса → поле не пишем.
        if (unmarked) {
            m["status"] = JsonPrimitive("none")
        } else if (status != null) {
            m["status"] = JsonPrimitive(status.key)
        }
        putOrRemove(m, "wikidata", wikidata)
        putOrRemove(m, "imdb", imdbId?.takeIf { it.isNotBlank() })
        putOrRemove(m, "genres", genres?.takeIf { it.isNotBlank() })
        // notInCatalog пишем только пока Wikidata id не выставлен; иначе отметка снимается.
        if (notInCatalog && wikidata == null) m["notInCatalog"] = JsonPrimitive(true) else m.remove("notInCatalog")
        putOrRemove(m, "createdAt", createdAt)
        putOrRemove(m, "updatedAt", updatedAt)
        putOrRemove(m, "by", by)
        putOrRemove(m, "updatedBy", updatedBy)
        return JsonObject(m)
    }

    /**
     * Only null, String and Number are handled. Any other type leaves the existing entry as is,
     * which is why the Boolean notInCatalog and status are written separately.
     */
    private fun putOrRemove(m: MutableMap<String, JsonElement>, key: String, value: Any?) {
        when (value) {
            null -> m.remove(key)
            is String -> m[key] = JsonPrimitive(value)
            is Number -> m[key] = JsonPrimitive(value)
        }
    }

    companion object {
        const val NONE = "none"

        private val KNOWN = setOf(
            "v", "id", "title", "original", "year", "watched", "rating", "note",
            "director", "cast", "kinopoisk", "createdAt", "updatedAt", "by", "updatedBy", "status", "wikidata",
            "imdb", "genres", "notInCatalog"
        )

        /**
         * Any exception while building the item also yields null rather than propagating.
         */
        fun from(e: JsonElement): MovieItem? = runCatching {
            val o = e as? JsonObject ?: return null
            // Only version 1 is accepted; a missing or different "v" rejects the whole record
            // instead of guessing its layout.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            val id = o.str("id") ?: return null
            // A blank or missing title rejects the record, so every loaded item has a title.
            val title = o.str("title")?.takeIf { it.isNotBlank() } ?: return null
            MovieItem(
                id = id,
                title = title,
                original = o.str("original"),
                year = (o["year"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1870..2200 },
                watched = o.str("watched")?.takeIf { s -> DAY.matches(s) },
                rating = (o["rating"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..10 },
                note = o.str("note"),
                director = o.str("director"),
                cast = o.str("cast"),
                kinopoiskId = o.rawLong("kinopoisk")?.takeIf { it > 0 },
                status = MovieStatus.of(o.str("status")),
                wikidata = o.rawLong("wikidata")?.takeIf { it > 0 },
                imdbId = o.str("imdb"),
                genres = o.str("genres"),
                notInCatalog = (o["notInCatalog"] as? JsonPrimitive)?.booleanOrNull == true,
                // status:"none" на диске — поднимаем unmarked.
                unmarked = o.str("status") == NONE,
                createdAt = o.rawLong("createdAt") ?: return null,
                updatedAt = o.rawLong("updatedAt") ?: return null,
                by = o.str("by"),
                updatedBy = o.str("updatedBy"),
                // Неизвестный статус тоже остаётся в extra.
                extra = o.filterKeys { it !in KNOWN || (it == "status" && MovieStatus.of(o.str("status")) == null && o.str("status") != NONE) }
            )
        }.getOrNull()

        private val DAY = Regex("""\d{4}-\d{2}-\d{2}""")

        private fun JsonObject.str(k: String): String? =
            (this[k] as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.rawLong(k: String): Long? =
            (this[k] as? JsonPrimitive)?.longOrNull

        /**
         * 3-сторонний мерж по полям: [mine], [base] (общий предок), [theirs].
         * Заметка — через [mergeText]; остальные поля берутся из mine, если mine
         * изменил их относительно base, иначе из theirs. Без base пустые поля
         * theirs дополняются из mine.
         */
        fun merge(base: MovieItem?, mine: MovieItem, theirs: MovieItem): MovieItem {
            if (base == null) {
                val note = mergeText(null, mine.note, theirs.note)
                // Without a common ancestor, theirs wins on every non-null field, and mine only
                // fills its nulls. title, status and unmarked are theirs; notInCatalog is set if
                // either side has it.
                return theirs.copy(
                    original = theirs.original ?: mine.original,
                    year = theirs.year ?: mine.year,
                    watched = theirs.watched ?: mine.watched,
                    rating = theirs.rating ?: mine.rating,
                    note = note,
                    director = theirs.director ?: mine.director,
                    cast = theirs.cast ?: mine.cast,
                    kinopoiskId = theirs.kinopoiskId ?: mine.kinopoiskId,
                    wikidata = theirs.wikidata ?: mine.wikidata,
                    imdbId = theirs.imdbId ?: mine.imdbId,
                    genres = theirs.genres ?: mine.genres,
                    notInCatalog = theirs.notInCatalog || mine.notInCatalog
                )
            }
            fun <T> pick(get: MovieItem.() -> T): T {
                val b = base.get(); val m = mine.get(); val t = theirs.get()
                // If both sides changed a field, mine wins. Example: base rating 7, mine 8, theirs
                // 9 gives 8. Mine 7, theirs 9 gives 9.
                return if (m != b) m else t
            }
            val note = mergeText(base.note, mine.note, theirs.note)
            // id, createdAt, updatedAt, by, updatedBy and extra always come from theirs.
            return theirs.copy(
                title = pick { title },
                original = pick { original },
                year = pick { year },
                watched = pick { watched },
                rating = pick { rating },
                note = note,
                director = pick { director },
                cast = pick { cast },
                kinopoiskId = pick { kinopoiskId },
                status = pick { status },
                wikidata = pick { wikidata },
                imdbId = pick { imdbId },
                genres = pick { genres },
                notInCatalog = pick { notInCatalog },
                unmarked = pick { unmarked }
            )
        }
    }
}
