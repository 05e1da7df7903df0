/*
 * Renders one row of a lazy list of scheduled messages. The item at the given index becomes a
 * scheduled bubble with its text, attachments, a status line and action buttons. The instance acts
 * as the composable item-content lambda, taking the lazy item scope and an index. Clicks go to
 * small click objects that hold the controller or the screen UI.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.ScheduledItem

/** Строка запланированного сообщения с действиями: отправить сейчас, изменить, удалить. */
internal class ScheduledItemContent(
    private val items: List<ScheduledItem>,
    private val controller: ChatController,
    private val ui: ChatScreenUi,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        // The index must fall within items, or the list access throws.
        val item = items[index]
        // The actions keep a fixed order: send now, edit, delete. Edit is left out when the status
        // is "failed", and listOfNotNull drops that null. Each click object is remembered, keyed
        // on the item and also on the controller for send, so a recomposition reuses it until
        // those keys change.
        ScheduledBubble(
            text = item.text,
            attachments = item.attachments,
            statusInfo = scheduledStatus(
                item.deliverAt,
                item.failureCode,
                trigger = item.trigger,
                resumeAttempts = item.resumeAttempts,
            ),
            failed = item.status == "failed",
            actions = listOfNotNull(
                ScheduledAction(
                    label = "Отправить сейчас",
                    icon = Icons.AutoMirrored.Outlined.Send,
                    onClick = remember(controller, item) { SendScheduledClick(controller, item) },
                ),
                if (item.status == "failed") null else ScheduledAction(
                    label = "Изменить текст или время",
                    icon = Icons.Outlined.Edit,
                    onClick = remember(item) { EditScheduledClick(ui, item) },
                ),
                ScheduledAction(
                    label = "Удалить",
                    icon = Icons.Outlined.Delete,
                    onClick = remember(item) { RemoveScheduledClick(ui, item) },
                ),
            ),
        )
    }
}
