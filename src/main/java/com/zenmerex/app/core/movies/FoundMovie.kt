/*
 * Holds one search result: a required title, optional metadata, critic and studio lists, and a
 * fame score that defaults to 0.
 */
package com.zenmerex.app.core.movies

/** Один найденный результат. */
data class FoundMovie(
    val title: String,
    val original: String? = null,
    val year: Int? = null,
    val watched: String? = null,
    val rating: Int? = null,
    val note: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val kinopoiskId: Long? = null,
    val status: MovieStatus? = null,
    val wikidata: Long? = null,
    val imdbId: String? = null,
    val genres: String? = null,
    val studio: String? = null,
    val ruWiki: String? = null,
    val enWiki: String? = null,
    val critics: List<Critic> = emptyList(),
    val studios: List<String> = emptyList(),
    /** Приблизительная «известность». */
    val fame: Int = 0,
) {
    /** Сериал, если среди жанров через ", " есть «сериал». */
    val series: Boolean get() = genres?.split(", ")?.contains(SERIES) == true

    companion object {
        /**
         * The series check splits genres on ", " and looks for this exact, case-sensitive entry,
         * so "Сериал" or null genres give false.
         */
        const val SERIES = "сериал"
    }
}
