/*
 * Stages picked sources as attachment drafts one at a time and appends each to the controller's
 * attachment list in the given order.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.flow.update

internal class ChatControllerAddSources(
    private val sources: List<AttachmentSource>,
    private val controller: ChatController,
    private val asFile: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        for (source in sources) {
            // A failing source only emits an error message, and the sources after it are still
            // copied.
            runCatching { source.copyInto(controller.env.spoolDir).copy(asFile = asFile) }
                .onSuccess { draft -> controller._attachments.update { it + draft } }
                .onFailure { e -> controller.emit("Не удалось прочитать файл: ${ErrorText.of(e)}") }
        }
    }
}
