/*
 * Bundles an optional movie with the title and status chosen for it.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus

internal class MovieEdit(val movie: MovieItem?, val title: String, val status: MovieStatus)
