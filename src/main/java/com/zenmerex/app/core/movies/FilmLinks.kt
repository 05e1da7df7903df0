package com.zenmerex.app.core.movies

import com.zenmerex.app.core.net.formDecode
import com.zenmerex.app.core.net.formEncode

/**
 * Movie deep links — a portable handle for a film. A film is carried by its title,
 * with an optional year and director so it lands on the right film when several
 * share a name; IDs (Wikidata, Kinopoisk, IMDb) are added when present.
 *
 * Format: `zenmerex-movie:[wd=<id>&]t=<enc title>[&y=<year>][&kp=<id>][&im=ttNNN][&d=<enc director>]`
 *
 * Only the title is needed; everything else is optional.
 */
object FilmLinks {
    const val SCHEME = "zenmerex-movie:"

    /**
     * A match stops at whitespace or at ')', ']' or '>', so a link wrapped in Markdown parentheses
     * or angle brackets ends before its closing bracket.
     */
    private val IN_TEXT = Regex("""$SCHEME[^\s)\]>]+""")

    /** A movie deep link, parsed back to its identifiers. */
    data class Link(
        val title: String,
        val year: Int? = null,
        val wikidata: Long? = null,
        val kinopoiskId: Long? = null,
        val imdbId: String? = null,
        val director: String? = null,
    ) {
        /** A `FoundMovie` carrying this link's fields. */
        fun film() = FoundMovie(title = title, year = year, wikidata = wikidata, kinopoiskId = kinopoiskId, imdbId = imdbId, director = director)
    }

    /** Build a link from a provider's `FoundMovie`; only the first listed director is kept. */
    fun of(f: FoundMovie) = Link(title = f.title.trim(), year = f.year, wikidata = f.wikidata, kinopoiskId = f.kinopoiskId, imdbId = f.imdbId, director = f.director?.split(", ")?.firstOrNull()?.trim()?.ifEmpty { null })

    /** Build the `zenmerex-movie:` URL for a link. */
    fun url(l: Link): String {
        val q = listOfNotNull(
            l.wikidata?.let { "wd=$it" },
            "t=" + formEncode(l.title),
            l.year?.let { "y=$it" },
            l.kinopoiskId?.let { "kp=$it" },
            l.imdbId?.let { "im=$it" },
            l.director?.let { "d=" + formEncode(it) },
        ).joinToString("&")
        return SCHEME + q
    }

    /** Parse a `zenmerex-movie:` URL, or null if it isn't one (untrusted input). */
    fun parse(url: String): Link? = runCatching {
        val s = url.trim()
        // Because runCatching is inline, this return leaves parse itself.
        if (!s.startsWith(SCHEME)) return null
        // Pieces without '=' are ignored, a repeated key keeps its last value, and a value may
        // itself contain '='.
        val params = s.removePrefix(SCHEME).split('&')
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to formDecode(it.substringAfter('=')) }
        val rawTitle = params["t"]?.trim()
        // A missing title, or one outside 1..300 characters after trimming, rejects the whole
        // link.
        val title = rawTitle?.takeIf { it.length in 1..300 } ?: return null // title required (and not pathological)
        // Any other field that fails its check becomes null instead of rejecting the link; a year
        // outside 1870..2200 is dropped.
        Link(
            title = title,
            year = params["y"]?.toIntOrNull()?.takeIf { it in 1870..2200 },
            wikidata = params["wd"]?.toLongOrNull()?.takeIf { it > 0 },
            kinopoiskId = params["kp"]?.toLongOrNull()?.takeIf { it > 0 },
            imdbId = params["im"]?.takeIf { it.matches(Regex("tt\\d{4,10}")) },
            director = params["d"]?.trim()?.takeIf { it.length in 1..200 },
        )
    }.getOrNull()

    /** Human label for a movie — "Title (Year)", with square brackets in the title
     *  turned into round ones. A bare title when no year. */
    fun label(l: Link): String =
        l.title.replace('[', '(').replace(']', ')') + (l.year?.let { " ($it)" } ?: "")

    /** Markdown card: the label linked to its `zenmerex-movie:` URL, then " — Director" if known. */
    fun message(l: Link): String {
        // The label's brackets were made round so they can't end the link text early, e.g. "Heat
        // [Director's Cut]" becomes "Heat (Director's Cut)".
        return "🎬 [${label(l)}](${url(l)})" + (l.director?.let { " — $it" } ?: "")
    }

    /** Every distinct movie link in a piece of text. */
    fun find(text: String): List<Link> =
        if (!text.contains(SCHEME)) emptyList()
        else IN_TEXT.findAll(text).mapNotNull { parse(it.value) }.distinct().toList()
}
