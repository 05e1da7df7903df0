/*
 * Runs media.matching for one tab, query and format, and returns the matching entries paired with
 * filterKey.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ChatSharedMediaSelection(
    private val filterKey: Any,
    private val media: ChatSharedMedia,
    private val tab: SharedMediaTab,
    private val query: String,
    private val format: String,
) {
    suspend operator fun invoke(): Pair<Any, List<SharedMediaEntry>> = filterKey to run {
        val context = currentCoroutineContext()
        // The context is captured before the call; each time matching invokes the callback,
        // ensureActive throws CancellationException once this coroutine is cancelled.
        media.matching(tab, query, format) { context.ensureActive() }
    }
}
