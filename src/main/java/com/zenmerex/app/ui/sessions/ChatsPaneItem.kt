/*
 * Renders one session row of a lazy chats list: the index picks a SessionInfo, its pinned flag is
 * read from the pins map, and each row gesture is wrapped in a remembered lambda. Those lambdas
 * forward to pinAction, secondaryAction or tertiaryAction with the shared coroutine scope, client
 * and error state, and everything is then handed to SessionRow.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class ChatsPaneItem(
    private val items: List<SessionInfo>,
    private val onOpen: (SessionInfo) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val client: HappierClient,
    private val pins: State<Map<String, Any?>>,
    private val onNewChatIn: ((machine: String, path: String) -> Unit)?,
    private val error: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    // Per-item callbacks are remembered so the row receives stable lambdas.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val s = items[index]
        // Only the map's keys matter here, and reading pins.value during composition makes the row
        // recompose when the pin map changes.
        val pinned = s.id in @Suppress("UNCHECKED_CAST") (pins.value as Map<String, Any?>)
        val onOpenRow = remember(onOpen, s) { { onOpen(s) } }
        // Keyed on the pins State object rather than its value, so pin changes keep the same
        // lambda; error is not a key either.
        val onLongClickRow =
            remember(coroutineScope, client, s, pins) {
                {
                    pinAction(
                        coroutineScope = coroutineScope,
                        client = client,
                        s = s,
                        pins = pins,
                        error = error,
                    )
                }
            }
        val onKebabOpenRow =
            remember(coroutineScope, s, client) {
                {
                    secondaryAction(
                        coroutineScope = coroutineScope,
                        s = s,
                        client = client,
                        error = error,
                    )
                }
            }
        // Starts a new session in the same machine and folder; hidden for sessions lacking machine/path.
        val newChatInRow =
            if (onNewChatIn != null && s.machineId != null && s.path != null) {
                // The !! calls rely on the null checks in the condition just above.
                remember(onNewChatIn, s) { { onNewChatIn(s.machineId!!, s.path!!) } }
            } else {
                null
            }
        val onTertiaryRow =
            remember(coroutineScope, client, s) {
                { tertiaryAction(coroutineScope, client, s, error) }
            }
        // Rows in the chats list are always drawn with grouped set to false.
        SessionRow(
            item = s,
            grouped = false,
            pinned = pinned,
            false,
            onOpen = onOpenRow,
            onLongClick = onLongClickRow,
            onKebabOpen = onKebabOpenRow,
            onTertiaryAction = onTertiaryRow,
            onNewChatIn = newChatInRow,
        )
    }
}
