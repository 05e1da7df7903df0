/*
 * Returns whatever the supplied count function gives for the draft filter.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieFilter

private suspend fun movieFilterCount(count: (MovieFilter) -> Int, draft: MovieFilter): Int = count(draft)
