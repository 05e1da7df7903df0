/*
 * Saves an assistant's answer mode through the client, showing a prefixed error note on failure.
 */
package com.zenmerex.app.ui.assistants

private suspend fun saveAssignmentMode(scope: kotlinx.coroutines.CoroutineScope, note: androidx.compose.runtime.MutableState<String?>, client: com.zenmerex.app.core.sync.HappierClient, key: String, want: com.zenmerex.app.core.assistants.Assistants.AnswerMode) {
        // Clears any earlier note so that a success leaves none.
        note.value = null
        runCatching { client.setAssistantAnswerMode(key, want) }
            .onFailure { e -> note.value = "Не сохранилось: " + com.zenmerex.app.core.net.ErrorText.of(e, "нет связи") }
    }
