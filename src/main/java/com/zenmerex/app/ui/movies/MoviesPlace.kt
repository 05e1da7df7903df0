package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf

/**
 * A place on the Movies screen's back stack.
 */
internal sealed interface MoviesPlace {
    /** The Movies root. */
    data object Home : MoviesPlace

    /** A shelf browse list. */
    data class Shelf(val shelf: MovieShelf) : MoviesPlace

    /** A deck mode. */
    data class Pick(val mode: MovieDeck.Mode) : MoviesPlace

    /** A film detail. [mode] is the deck mode it was opened from, if any. */
    data class Film(
        val id: String? = null,
        val wikidata: Long? = null,
        val title: String = "",
        val year: Int? = null,
        val deck: String? = null,
        val mode: MovieDeck.Mode? = null,
        /** The film's Kinopoisk id. */
        val kinopoiskId: Long? = null,
        /** The film's IMDb id. */
        val imdbId: String? = null,
    ) : MoviesPlace

    /** The search screen on a shelf. */
    data class Find(val shelf: MovieShelf, val search: Boolean = false) : MoviesPlace

    /**
     * Encodes a place into a '\u001F'-separated string and restores it; missing
     * or unknown fields read as null.
     */
    companion object {
        /**
         * Fields are split on this character, so no field may contain it or the later fields
         * shift.
         */
        private const val SEP = '\u001F'

        /**
         * A film always writes nine fields, with null as empty. For example, title "Heat" and year
         * 1995 with the rest null gives "film", "", "", "Heat", "1995" and four empties.
         */
        fun code(p: MoviesPlace): String = when (p) {
            Home -> "home"
            is Shelf -> "shelf$SEP${p.shelf.name}"
            is Pick -> "pick$SEP${p.mode.name}"
            is Find -> "find$SEP${p.shelf.name}${if (p.search) "${SEP}search" else ""}"
            is Film -> listOf(
                "film", p.id.orEmpty(), p.wikidata?.toString().orEmpty(), p.title,
                p.year?.toString().orEmpty(), p.deck.orEmpty(), p.mode?.name.orEmpty(),
                p.kinopoiskId?.toString().orEmpty(), p.imdbId.orEmpty(),
            ).joinToString(SEP.toString())
        }

        /**
         * Returns null for an unknown tag, shelf or mode name, or for a film code under seven
         * fields. The film's last two fields are optional.
         */
        fun of(code: String): MoviesPlace? {
            // Splitting never yields an empty list, so f[0] exists even for "".
            val f = code.split(SEP)
            return when (f[0]) {
                "home" -> Home
                "shelf" -> MovieShelf.of(f.getOrNull(1))?.let(::Shelf)
                "pick" -> ofMode(f.getOrNull(1))?.let(::Pick)
                "find" -> MovieShelf.of(f.getOrNull(1))?.let {
                    // Any third field other than "search" reads as false.
                    Find(it, f.getOrNull(2) == "search")
                }

                "film" -> if (f.size < 7) null else Film(
                    id = f[1].ifEmpty { null },
                    wikidata = f[2].toLongOrNull(),
                    title = f[3],
                    year = f[4].toIntOrNull(),
                    deck = f[5].ifEmpty { null },
                    mode = ofMode(f[6]),
                    kinopoiskId = f.getOrNull(7)?.toLongOrNull(),
                    imdbId = f.getOrNull(8)?.ifEmpty { null },
                )

                else -> null
            }
        }

        /** Film from the remote hit, with the local item's id; wikidata prefers the hit's. */
        fun film(found: FoundMovie, item: MovieItem?, deck: String? = null, mode: MovieDeck.Mode? = null) =
            Film(
                id = item?.id,
                wikidata = found.wikidata ?: item?.wikidata,
                title = found.title,
                year = found.year,
                deck = deck,
                mode = mode,
            )

        /**
         * Needs an exact name match. Null or an unknown name gives null instead of throwing.
         */
        private fun ofMode(s: String?): MovieDeck.Mode? = MovieDeck.Mode.entries.firstOrNull { it.name == s }
    }
}
