/*
 * Clears the stored assistant context for key by writing a default AssistantContext.Entry through
 * the client. The outcome is reported through shared states: justSavedState on success,
 * failedState with a message on failure, and savingState is cleared afterwards.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * Стирает сохранённый контекст ассистента, записывая на сервер пустую запись.
 */
internal class AssistantContextSaveAction(
    private val client: HappierClient,
    private val key: String?,
    private val justSavedState: MutableState<Boolean>,
    private val failedState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            // A null key makes key!! throw inside runCatching, so it ends as a failedState message
            // rather than an uncaught exception.
            client.setAssistantContext(key!!, AssistantContext.Entry())
        }.onSuccess { justSavedState.value = true }
            .onFailure { failedState.value = ErrorText.of(it, "нет связи с сервером") }
        // Runs after either outcome, so the saving flag is reset even when the write fails.
        savingState.value = false
    }
}
