/*
 * Runs one message search per session in the batch, all started in the given scope, so the
 * sessions are searched concurrently.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun HappierClient.searchBatch(
    scope: CoroutineScope, batch: List<String>, terms: List<String>,
    out: MutableList<HappierClient.SearchHit>,
) {
    val jobs = batch.map { sid -> scope.async { searchSessionMessages(sid, terms, out) } }
    // Returns only when every session search has finished; searchSessionMessages wraps its own
    // errors in a Result, so one failing session does not make await throw.
    jobs.forEach { it.await() }
}
