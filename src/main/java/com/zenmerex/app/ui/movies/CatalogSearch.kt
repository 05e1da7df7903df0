package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog

/** Catalog search for the current query, at most 20 results. */
private suspend fun catalogSearch(catalog: LoadedCatalog, query: MutableState<String>): List<FoundMovie> =
    catalog.search(query.value, 20)
