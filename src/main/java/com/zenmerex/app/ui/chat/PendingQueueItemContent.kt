/*
 * Renders one queued message as a numbered card and passes every button press to callbacks from
 * the caller, so it never changes the queue itself. Two pieces of mutable state are shared with
 * the caller. asking holds the localId of the item whose delete is waiting for confirmation, and
 * editing receives the item chosen for editing. The control row is picked in a fixed order: a
 * possibly delivered item always gets drop/resend, then a pending confirmation for this item, and
 * otherwise the regular controls.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.MessageAttachments

/**
 * Content of one entry in the pending queue sheet: the message text, its
 * attachments and delivery label, followed by one of three control rows —
 * drop/resend for items that may already have reached the agent, a delete
 * confirmation, or the regular move/edit/delete/send-now controls.
 */
internal class PendingQueueItemContent(
    private val item: PendingItem,
    private val index: Int,
    private val onDropUncertain: (PendingItem) -> Unit,
    private val onResendAsNew: (PendingItem) -> Unit,
    private val asking: MutableState<String?>,
    private val onDelete: (PendingItem) -> Unit,
    private val onMove: (PendingItem, Int) -> Unit,
    private val items: List<PendingItem>,
    private val onSendNow: (PendingItem) -> Unit,
    private val editing: MutableState<PendingItem?>
) {
    /**
     * All displayed data comes from constructor values, except asking and editing, which are read
     * during composition and so can change what this card shows between recompositions.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number shown is one-based, so the item at index 0 is labelled 1.
                AppText(
                    "${index + 1}", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text the row width left after the number and spacer, and
                // text longer than four lines is cut with an ellipsis.
                AppText(
                    item.text, maxLines = 4, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium
                )
            }
            // With no attachments the whole block is skipped, so its top padding does not appear
            // either.
            if (item.attachments.isNotEmpty()) {
                MessageAttachments(
                    items = item.attachments,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            AppText(
                text = pendingLabel(item),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 20.dp, top = 4.dp)
            )
            // This check runs before the confirmation check, so a possibly delivered item whose id
            // is still in asking shows drop/resend, not the confirmation row.
            if (PendingDelivery.mayHaveReachedAgent(item)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Keying remember on both the callback and the item rebuilds the click lambda
                    // when either changes, so a click acts on the current item.
                    TextButton(onClick = remember(onDropUncertain, item) { { onDropUncertain(item) } }) {
                        AppText("Удалить", color = MaterialTheme.colorScheme.error)
                    }
                    TextButton(onClick = remember(onResendAsNew, item) { { onResendAsNew(item) } }) {
                        AppText("Отправить как новое")
                    }
                }
            } else if (asking.value == item.localId) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppText(
                        "Удалить это сообщение?", style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f).padding(start = 4.dp)
                    )
                    // Cancel only clears the shared id and fires no callback.
                    TextButton(onClick = remember { { asking.value = null } }) { AppText("Отмена") }
                    // onDelete runs first and asking is cleared afterwards, which brings this card
                    // back to the regular controls if the item is still in the list.
                    TextButton(onClick = remember(onDelete, item) {
                        {
                            onDelete(item)
                            asking.value = null
                        }
                    }) {
                        AppText("Удалить", color = MaterialTheme.colorScheme.error)
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Up is disabled for the first item, and the -1 or 1 passed to onMove is a
                    // relative step that the caller applies.
                    IconButton(
                        onClick = remember(onMove, item) { { onMove(item, -1) } },
                        enabled = index > 0
                    ) {
                        AppText("↑")
                    }
                    // For the last item, index equals items.lastIndex, which disables Down, so a
                    // one-item list has both arrows off.
                    IconButton(
                        onClick = remember(onMove, item) { { onMove(item, 1) } },
                        enabled = index < (items.lastIndex)
                    ) {
                        AppText("↓")
                    }
                    // Editing only publishes the item through the shared state, and whatever opens
                    // the editor reacts to that value.
                    IconButton(
                        onClick = remember(item) { { editing.value = item } }
                    ) {
                        AppText("✏︎")
                    }
                    // asking holds a single id, so opening a confirmation here closes one that
                    // another card sharing this state was showing.
                    IconButton(onClick = remember(item) { { asking.value = item.localId } }) {
                        AppText("🗑")
                    }
                    // Send goes straight to onSendNow with no confirmation step, unlike the trash
                    // button.
                    TextButton(onClick = remember(onSendNow, item) { { onSendNow(item) } }) {
                        AppText("Отправить")
                    }
                }
            }
        }
    }
}
