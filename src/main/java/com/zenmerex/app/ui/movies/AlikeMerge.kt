package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

/** Merges [item] and [other], keeping [item] when [keepThis]; a failed merge sets
 *  [failed], and when [item] was merged away [onRemoved] is called. */
private suspend fun alikeMerge(
    keepThis: Boolean,
    client: HappierClient,
    item: MovieItem,
    other: MovieItem,
    onRemoved: () -> Unit,
    failed: MutableState<Boolean>,
) {
    // The first id passed to mergeSoon is the one kept, so swapping arguments keeps other instead.
    val ok = if (keepThis) {
        client.movies.mergeSoon(item.id, other.id).await()
    } else {
        client.movies.mergeSoon(other.id, item.id).await()
    }
    // onRemoved runs only after a successful merge that dropped item.
    if (!ok) failed.value = true else if (!keepThis) onRemoved()
}
