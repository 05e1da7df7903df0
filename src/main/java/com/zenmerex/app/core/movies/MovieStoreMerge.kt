package com.zenmerex.app.core.movies

/** Слияние двух записей через [MovieImport.together]. */
private class MovieStoreMerge(private val movieImport: MovieImport) : (MovieItem, MovieItem) -> MovieItem {
    /**
     * Arguments pass through in order: keeper first, double second, into together.
     */
    override fun invoke(keeper: MovieItem, double: MovieItem) = movieImport.together(keeper, double)
}
