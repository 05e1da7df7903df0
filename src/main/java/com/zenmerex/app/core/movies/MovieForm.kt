/*
 * Filters found movies by their series flag: All passes every film, Films only non-series ones,
 * Series only series.
 */
package com.zenmerex.app.core.movies

/**
 * Вид по форме: фильм или сериал.
 */
enum class MovieForm(val title: String) {
    All("Всё"),
    Films("Фильмы"),
    Series("Сериалы");

    fun of(film: FoundMovie): Boolean = when (this) {
        All -> true
        Films -> !film.series
        Series -> film.series
    }

    companion object {
        /**
         * A null or unknown name gives null.
         */
        fun of(name: String?): MovieForm? = entries.firstOrNull { it.name == name }
    }
}
