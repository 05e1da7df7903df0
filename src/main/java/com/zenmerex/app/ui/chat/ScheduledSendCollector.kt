/*
 * For each scheduled send emitted by the flow, shows a long snackbar that says when the message
 * will go out and offers a cancel action.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.zenmerex.app.core.model.MessageTime
import kotlinx.coroutines.flow.FlowCollector

/** Запланированная отправка: снэкбар со временем отправки и кнопкой отмены. */
private class ScheduledSendCollector(
    private val snackbar: SnackbarHostState,
    private val controller: ChatController,
) : FlowCollector<ChatController.ScheduledSend> {

    override suspend fun emit(send: ChatController.ScheduledSend) {
        // showSnackbar suspends until the snackbar is dismissed or its action is pressed, so this
        // emit does not return before then.
        val result = snackbar.showSnackbar(
            message = "Отправится ${MessageTime.scheduleLabel(send.at)}",
            actionLabel = "Отменить",
            duration = SnackbarDuration.Long,
        )
        // Only a press on the cancel action undoes the send. A timeout or a dismissal does nothing
        // here.
        if (result == SnackbarResult.ActionPerformed) {
            controller.undoScheduled(send)
        }
    }
}
