/*
 * Builds the status caption for a queued chat message, and supplies small chat pieces: an upload
 * bar that wraps LimitBar, a close icon, and the delete entries for a message menu.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.common.LimitBar

/**
 * Picks a base caption from requestedAction, then lets delivery state override it; for example, a
 * send_now item with status claimed shows "Доставляется…".
 */
fun pendingLabel(item: PendingItem): String = when (item.requestedAction) {
    "steer_now", "steer_if_active" ->
        "Дополнение · ожидает доставки"

    "send_now" ->
        "Перебить и отправить · ожидает"

    else ->
        "В очереди"
}.let { base ->
    when {
        // Checked first, so an item that may have reached the agent never shows as blocked or
        // delivering.
        PendingDelivery.mayHaveReachedAgent(item) ->
            "Доставка прервалась — неизвестно, получил ли его агент"

        PendingDelivery.isBlocked(item) ->
            "Не доставлено: ${PendingDelivery.reasonText(item.deliveryBlockedReason)}"

        item.status == "claimed" || item.deliveryStatus == "delivering" ->
            "Доставляется…"

        else -> base
    }
}

@Composable
fun UploadProgress(progress: Float) {
    LimitBar(progress)
}

@Composable
fun CloseIcon() {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Убрать",
    )
}

fun deleteActions(onDelete: (() -> Unit)?, onDeleteAfter: (() -> Unit)?): List<MessageAction> =
    buildList {
        // Delete-after is added before plain delete; a null callback drops its entry.
        if (onDeleteAfter != null) add(MessageAction("Удалить всё после этого", Icons.Outlined.DeleteSweep, true, null, onDeleteAfter, true))
        if (onDelete != null) add(MessageAction("Удалить", Icons.Outlined.DeleteOutline, true, null, onDelete, true))
    }
