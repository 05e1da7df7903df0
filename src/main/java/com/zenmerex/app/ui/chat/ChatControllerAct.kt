package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block] against the client for [sid]; on success shows [labelText] if it is not empty,
 * on failure an error message.
 */
internal class ChatControllerAct(
    private val block: suspend (HappierClient, String) -> Unit,
    private val controller: ChatController,
    private val sid: String,
    private val labelText: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Any exception other than cancellation from the client lookup or block becomes an error message; an empty
        // labelText keeps success silent.
        runCatching { block(controller.client, sid) }
            .onSuccess { if (labelText.isNotEmpty()) controller.emit(labelText) }
            .onFailure {
                if (it is CancellationException) throw it
                controller.emit(ErrorText.of(it, "Ошибка"))
            }
    }
}
