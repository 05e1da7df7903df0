package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.MovieName

/** Suggestions from the names pool for the current query. */
private suspend fun namesSuggest(
    suggest: (String, List<MovieName>) -> List<MovieName>,
    names: List<MovieName>,
    query: MutableState<String>,
): List<MovieName> = suggest(query.value, names)
