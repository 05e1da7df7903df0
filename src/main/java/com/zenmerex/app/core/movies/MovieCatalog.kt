package com.zenmerex.app.core.movies

interface MovieCatalog {
    /**
     * The filtered overload drops movies after fetching, so filtered pages can be short or empty.
     */
    suspend fun page(page: Int): List<FoundMovie>

    // A catalog page with only the movies the filter matches.
    suspend fun page(i: Int, filter: MovieFilter): List<FoundMovie> =
        page(i).filter { filter.matches(it) }

    // The catalog's entry for the item; none by default.
    fun match(item: MovieItem): FoundMovie? = null
}
