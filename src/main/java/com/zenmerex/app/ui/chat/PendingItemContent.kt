/*
 * Renders one pending item of a lazy list. It reads the item at the given index and works out
 * whether the item is fresh, which drives an appear-from-below animation. After composition it
 * records the item as seen, then shows a PendingBubble with send, retry, dismiss and cancel
 * callbacks. The seen effect and the callbacks are remembered against their inputs, so
 * recomposition reuses them until the item or the controller changes.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.model.PendingItem

internal class PendingItemContent(
    private val items: List<Any?>,
    private val seenKeys: Set<String>,
    private val appearReady: MutableState<Boolean>,
    private val controller: ChatController,
    private val ui: ChatScreenUi,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the entry at index is not a PendingItem, so only pending
        // entries may be sent here.
        val rel = items[index] as PendingItem
        // Freshness is keyed on "pending-" plus localId and checked against seenKeys while
        // appearReady is set.
        val freshH = rememberFresh("pending-" + rel.localId, appearReady.value, seenKeys)
        val seenEffect =
            remember(seenKeys, rel) {
                ChatPendingSeenEffect(seenKeys, rel)
            }
        // SideEffect runs after each successful composition, so the item is marked seen only after
        // it has been composed.
        SideEffect(seenEffect)
        Box(modifier = Modifier.appearFromBelow(freshH), contentAlignment = Alignment.TopStart) {
            val onSend =
                remember(controller, rel) {
                    ChatPendingSendCallback(controller, rel)
                }
            val onRetry =
                remember(rel) {
                    ChatPendingRetryCallback(ui, rel)
                }
            val onDismiss =
                remember(controller, rel) {
                    ChatPendingDismissCallback(controller, rel)
                }
            val onCancel =
                remember(controller, rel) {
                    ChatPendingCancelCallback(controller, rel)
                }
            PendingBubble(rel, onSend, onRetry, onDismiss, onCancel)
        }
    }
}
