package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.chat.ChatRegistry

/**
 * Reopens [task] with [words]. On success, if [tell] is set, the words are also sent to the
 * owner's chat, then the sheet is dismissed. A server `false` means the task was no longer
 * completed and only sets the error.
 */
internal suspend fun reopenSheetRequest(
    client: HappierClient, task: TaskItem, words: String?,
    registry: ChatRegistry?, owner: Assistants.Assistant?,
    onDismiss: () -> Unit, error: MutableState<String?>, tell: MutableState<Boolean>,
) {
    // Any exception from reopen becomes the error text and leaves the sheet open.
    runCatching {
        client.tasks.reopen(task.id, words)
    }.onSuccess { reopened ->
        if (!reopened) {
            // The sheet stays open so this message is shown.
            error.value = "Задача уже не закрыта"
        } else {
            if (tell.value && registry != null) {
                // The owner's session is preferred over the task's recorded one. If no chat
                // matches, nothing is sent, but the sheet is still dismissed.
                registry.forSurface(owner?.session?.id ?: task.owner.sessionId)
                    ?.resend(reopenMessage(task, words))
            }
            onDismiss()
        }
    }.onFailure { error.value = ErrorText.of(it) }
}
