/*
 * Runs the catalog fetch in the given scope and exposes its outcome as Compose state, so readers
 * recompose when catalog or problem changes. ensure may be called any number of times; it starts a
 * fetch only when nothing is loaded and none is running, so a call after a failure retries.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Loads the movie catalog once and keeps either the result or a readable error.
class CatalogLoad(private val client: HappierClient, private val scope: CoroutineScope) {
    var catalog: LoadedCatalog? by mutableStateOf(null); private set
    var problem: String? by mutableStateOf(null); private set
    private var job: Job? = null

    fun ensure() {
        if (catalog != null || job?.isActive == true) return
        // Clears the old error so a retry doesn't keep showing it.
        problem = null
        job = scope.launch {
            runCatching { client.movieCatalog.load() }
                .onSuccess { catalog = it }
                .onFailure { problem = ErrorText.of(it, "Каталог фильмов не загрузился") }
        }
    }
}
