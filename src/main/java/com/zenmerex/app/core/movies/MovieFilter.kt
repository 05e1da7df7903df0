package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * A movie filter: any mix of a year range, a genre set, role-tagged names
 * (actor / director / studio), a minimum critics score, the unseen-only toggle and the
 * category. It is stored as a compact JSON snapshot via [encode] / [Companion.decode].
 */
data class MovieFilter(
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val genres: Set<MovieGenre> = emptySet(),
    val names: List<MovieName> = emptyList(),
    /** Minimum critics score, 0…100; null = no minimum. */
    val criticsFrom: Int? = null,
    /** true = only unseen titles, false = seen ones included. Default true, which is also
     *  what [Companion.decode] assigns when the key is absent. */
    val onlyUnseen: Boolean = true,
    /** The category: [MovieForm.All] (the default, no restriction) or a single form. */
    val form: MovieForm = MovieForm.All,
) {
    /** True once at least one real criterion is set. [onlyUnseen] is a toggle, not a
     *  criterion, so its position doesn't count here. */
    val chosen: Boolean get() = copy(onlyUnseen = true) != MovieFilter()
    /** True when at least one end of the year range is set. */
    val yearsChosen: Boolean get() = yearFrom != null || yearTo != null
    val namesChosen: Boolean get() = names.isNotEmpty()

    /**
     * Whether [f] satisfies every chosen narrowing. A set year bound rejects a title
     * without a year, because it can promise nothing about it.
     */
    fun matches(f: FoundMovie): Boolean {
        yearFrom?.let { lower -> val year = f.year; if (year == null || year < lower) return false }
        yearTo?.let { upper -> val year = f.year; if (year == null || year > upper) return false }
        if (!form.of(f)) return false
        // Genres combine with OR: one matching genre is enough. Names on the next line work the
        // same way.
        if (genres.isNotEmpty() && genres.none { it.of(f) }) return false
        if (names.isNotEmpty() && names.none { it.matches(f) }) return false
        // A title whose critic scores all fail to parse counts as -1, so any set minimum rejects
        // it, even a minimum of 0.
        criticsFrom?.let { minimum -> if ((criticsPercent(f.critics) ?: -1) < minimum) return false }
        return true
    }

    /** The chosen narrowings as a short Russian phrase for headers/labels —
     *  `"фантастика, детектив, 2008–2015, Нолан, критики от 70%"`; empty when nothing's set. */
    fun words(): String = listOfNotNull(
        form.takeIf { it != MovieForm.All }?.title?.lowercase(),
        genres.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.title.lowercase() },
        when {
            // Equal bounds print as a single year, e.g. "2010" rather than "2010–2010".
            yearFrom != null && yearFrom == yearTo -> yearFrom.toString()
            yearFrom != null && yearTo != null -> "$yearFrom–$yearTo"
            yearFrom != null -> "с $yearFrom"
            yearTo != null -> "до $yearTo"
            else -> null
        },
        names.takeIf { it.isNotEmpty() }?.joinToString(" или ") { it.name },
        criticsFrom?.let { "критики от $it%" },
        if (onlyUnseen) null else "вместе с просмотренными",
    ).joinToString(", ")

    /** Snapshot JSON with the keys `v`/`from`/`to`/`form`/`genres`/`names`/`critics`/`unseen`.
     *  Unset parts are omitted: `form` at [MovieForm.All], `unseen` while it is true.
     *  Enums are written by their names. */
    fun encode(): String = buildJsonObject {
        // decode never reads `v`; it is always written.
        put("v", 1)
        yearFrom?.let { put("from", it) }
        yearTo?.let { put("to", it) }
        if (form != MovieForm.All) put("form", form.name)
        if (genres.isNotEmpty()) put("genres", JsonArray(genres.map { JsonPrimitive(it.name) }))
        if (names.isNotEmpty()) put("names", JsonArray(names.map { name ->
            JsonArray(listOf(JsonPrimitive(name.role.name), JsonPrimitive(name.name)))
        }))
        criticsFrom?.let { put("critics", it) }
        // Only false is written, because decode already assumes true when the key is absent.
        if (!onlyUnseen) put("unseen", false)
    }.toString()

    companion object {
        /** Tolerant parse of a stored snapshot: unknown genre names are dropped; a null or
         *  undecodable string gives the default filter. Names come from the `names` array of
         *  role/name pairs plus the flat `actor`/`director`/`studio` keys. Without a known
         *  `form`, a "Series" entry among the genres maps to [MovieForm.Series]. */
        fun decode(raw: String?): MovieFilter = runCatching {
            // A null input returns the default directly. JSON that is not an object fails the
            // cast, and runCatching turns that into the default filter.
            val obj = hJson.parseToJsonElement(raw ?: return MovieFilter()) as JsonObject
            val genreNames = (obj["genres"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
            val form = MovieForm.of(obj.stringOf("form"))
                ?: if ("Series" in genreNames) MovieForm.Series else MovieForm.All
            val namesFromJson = (obj["names"] as? JsonArray)?.mapNotNull { element ->
                val pair = element as? JsonArray ?: return@mapNotNull null
                val role = MovieRole.of((pair.getOrNull(0) as? JsonPrimitive)?.contentOrNull)
                    ?: return@mapNotNull null
                val name = (pair.getOrNull(1) as? JsonPrimitive)?.contentOrNull
                    ?.trim() ?: return@mapNotNull null
                if (name.isEmpty()) null else MovieName(role, name)
            } ?: emptyList()
            val flatKeyNames = listOf(
                "actor" to MovieRole.Actor, "director" to MovieRole.Director,
                "studio" to MovieRole.Studio,
            ).mapNotNull { (key, role) ->
                obj.stringOf(key).trim().takeIf { it.isNotEmpty() }?.let { MovieName(role, it) }
            }
            MovieFilter(
                yearFrom = obj.intOf("from"),
                yearTo = obj.intOf("to"),
                genres = genreNames.mapNotNull { MovieGenre.of(it) }.toSet(),
                names = (namesFromJson + flatKeyNames).distinct(),
                criticsFrom = obj.intOf("critics")?.coerceIn(0, 100),
                onlyUnseen = (obj["unseen"] as? JsonPrimitive)?.booleanOrNull ?: true,
                form = form,
            )
        }.getOrDefault(MovieFilter())

        private fun JsonObject.stringOf(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

        // intOrNull reads the primitive's content, so a quoted "2010" also yields 2010. A value
        // like "2010.5" yields null.
        private fun JsonObject.intOf(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

        /** Reads each critic's `score` as a percentage ("74%", "6.8/10", "92/100", "8,5/10"),
         *  drops values outside 0…100 and returns the rounded average, or null when none parse. */
        fun criticsPercent(critics: List<Critic>): Int? =
            critics.mapNotNull { critic ->
                val s = critic.score.trim().replace(',', '.')
                // Commas were turned into dots above, so "8,5/10" takes the ratio branch and
                // yields 85.0.
                Regex("""^(\d+(?:\.\d+)?)\s*%$""").find(s)?.let { return@mapNotNull it.groupValues[1].toDouble() }
                Regex("""^(\d+(?:\.\d+)?)\s*/\s*(\d+(?:\.\d+)?)$""").find(s)?.let { m ->
                    val max = m.groupValues[2].toDouble()
                    // A zero maximum gives null, which drops that critic instead of dividing by
                    // zero. "6.8/10" gives 68.0.
                    if (max > 0) m.groupValues[1].toDouble() / max * 100.0 else null
                }
            }.filter { it in 0.0..100.0 }
                .takeIf { it.isNotEmpty() }
                ?.average()?.let { kotlin.math.round(it).toInt() }
    }
}
