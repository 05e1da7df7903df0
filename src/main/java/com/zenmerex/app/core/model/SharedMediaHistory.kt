/*
 * Loads older transcript pages until none remain above the deletion mark. next runs one load under
 * a mutex, waiting for the transcript to stop being busy both before and after it. It then checks
 * that the load made progress. searchHistory calls next repeatedly until hasOlder reports false.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.sync.Transcript
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SharedMediaHistory(
    private val transcript: StateFlow<Transcript>,
    private val deletedUpTo: () -> Long,
    private val loadOlder: suspend () -> Unit,
) {
    /**
     * Serializes next, so concurrent callers never overlap loadOlder calls.
     */
    private val page = Mutex()

    /**
     * Older rows count only when the transcript says more exist and its lowest sequence sits above
     * the first undeleted one; with deletedUpTo 10 and minSeq 11, the result is false.
     */
    fun hasOlder(t: Transcript = transcript.value): Boolean =
        t.hasMoreOlder && t.minSeq > deletedUpTo() + 1

    suspend fun next() = page.withLock {
        currentCoroutineContext().ensureActive()
        val before = transcript.first { !it.busy }
        if (!hasOlder(before)) return@withLock

        loadOlder()
        val after = transcript.first { !it.busy }
        after.error?.let { error("$it") }
        // Throws when older rows still exist but neither minSeq dropped nor the row count grew, so
        // a stalled load fails instead of looping forever in searchHistory.
        check(
            !hasOlder(after) ||
                after.minSeq < before.minSeq || after.rows.size > before.rows.size,
        ) {
            "Не удалось загрузить более ранние сообщения. Повторите попытку."
        }
    }

    suspend fun searchHistory() {
        while (true) {
            // Wait for the transcript to settle before checking for older pages.
            currentCoroutineContext().ensureActive()
            transcript.first { !it.busy }
            if (!hasOlder()) break
            next()
            if (!hasOlder()) break
        }
    }
}
