package com.zenmerex.app.ui.movies

/**
 * A place shown in the movies deck, together with the depth it sits at.
 */
internal data class Shown(val place: MoviesPlace, val depth: Int)
