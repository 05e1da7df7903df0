/*
 * Searches the catalog for the text held in a Compose state, reading it when invoked and returning
 * the search result directly without suspending.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Searches the loaded catalog for the current query. */
private class MovieSearchCoroutine(private val catalog: LoadedCatalog, private val query: MutableState<String>) :
    Function2<CoroutineScope, Continuation<List<FoundMovie>>, Any?> {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<List<FoundMovie>>): Any? {
        // Read once per run, so an edit made during this search does not change the query it uses.
        val query = query.value
        return catalog.search(query, 40)
    }
}
