package com.zenmerex.app.core.movies

/** Слияние двух записей через [MovieImport.together]. */
private class MovieStoreMerge(private val movieImport: MovieImport) : (MovieItem, MovieItem) -> MovieItem {
    /**
     * Arguments pass through in order: p0 first, p1 second, into together.
     */
    override fun invoke(p0: MovieItem, p1: MovieItem) = movieImport.together(p0, p1)
}
