package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem

/**
 * Predicate that is true once any candidate key resolves against the latest
 * reversed items.
 */
internal class CandidateMatchLambda(
    private val candidates: List<String>,
    private val latestReversedDelegate: State<List<ChatItem>>,
) : suspend (List<ChatItem>) -> Boolean {
    /**
     * The passed list is never read; the latest items come from state. An empty candidate list
     * gives false.
     */
    override suspend fun invoke(list: List<ChatItem>): Boolean =
        candidates.any { keyOf(latestReversedDelegate, it) != null }
}
