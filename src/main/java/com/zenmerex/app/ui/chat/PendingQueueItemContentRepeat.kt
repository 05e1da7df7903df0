/*
 * Renders one pending-queue row as a card for a lazy list's item content. The instance holds the
 * row lists, the action callbacks and two shared MutableState holders, asking and editing. Each
 * invocation reads the item at the list index, finds its position in itemsInlined, and hands
 * everything to PendingQueueCardContent. Because the same MutableState objects go to every row, a
 * write made from one card is seen by all the others.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.common.CardSurface

/** One row of the pending queue: the item at [index] wrapped in a card. */
class PendingQueueItemContent(
    private val items: List<PendingItem>,
    private val itemsInlined: List<PendingItem>,
    private val onDropUncertain: (PendingItem) -> Unit,
    private val onResendAsNew: (PendingItem) -> Unit,
    private val asking: MutableState<PendingItem?>,
    private val onDelete: (PendingItem) -> Unit,
    private val onMove: (Int, Int) -> Unit,
    private val onSendNow: (PendingItem) -> Unit,
    private val editing: MutableState<PendingItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, otherwise the lookup throws.
        val item = items[index]
        // Position is found by equality, so duplicates resolve to the first match and an absent
        // item gives -1; with items [B] and itemsInlined [A, B], index 0 yields 1.
        val elementIndex = itemsInlined.indexOf(item)
        CardSurface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
        ) {
            PendingQueueCardContent(
                item,
                elementIndex,
                onDropUncertain,
                onResendAsNew,
                asking,
                onDelete,
                onMove,
                itemsInlined,
                onSendNow,
                editing,
            )
        }
    }
}
