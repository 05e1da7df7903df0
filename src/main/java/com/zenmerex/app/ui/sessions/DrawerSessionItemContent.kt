/*
 * Renders one drawer session row per lazy-list index as a reusable composable function object.
 * Each call looks up the entry of items at that index and hands it, with the shared pin, session,
 * link, watch and error state and the callbacks, to sessionRow.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * Draws the session row for the entry of [items] at each list index, passing
 * along the shared drawer state the row needs.
 */
private class SessionItemContent(
    private val items: List<SessionInfo>,
    private val currentSessionId: String?,
    private val onNewChatIn: (String, String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val pins: State<Set<String>>,
    private val sessions: State<Map<String, String?>>,
    private val links: State<Map<String, LinkedPort>>,
    private val watched: State<Set<String>>,
    private val error: MutableState<String?>,
) : @Composable (
    LazyItemScope,
    Int,
) -> Unit {
    /**
     * The index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    override fun invoke(
        row: LazyItemScope,
        index: Int,
    ) {
        // Both trailing true arguments are the same for every drawer row.
        sessionRow(
            currentSessionId, onNewChatIn, onSelect, scope, client,
            pins, sessions, links, watched, error, items[index], true, true,
        )
    }
}
