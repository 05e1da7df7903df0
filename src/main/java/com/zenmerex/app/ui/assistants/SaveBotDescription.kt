/*
 * Saves an assistant's description through the client and reports the result in caller-owned
 * states: busy is cleared on every outcome, and the dialog closes only when the server returns no
 * problem.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun saveBotDescription(
    client: HappierClient, assistant: Assistants.Assistant,
    text: MutableState<String>, busy: MutableState<Boolean>,
    note: MutableState<String>, onDismiss: () -> Unit,
) {
    // null от сервера — сохранено везде; иначе это текст проблемы.
    runCatching { client.setAssistantDescription(assistant, text.value) }
        .onSuccess { problem ->
            busy.value = false
            // A null problem calls onDismiss; any other text keeps the dialog open and shows it in
            // a saved-locally note.
            if (problem == null) onDismiss()
            else note.value = "Сохранено у вас; у других появится, " +
                "когда компьютер ассистента ответит: $problem"
        }
        .onFailure {
            busy.value = false
            // A thrown error becomes a failure note, built by ErrorText.of from the error and "нет
            // связи".
            note.value = "Не сохранилось: ${ErrorText.of(it, "нет связи")}"
        }
}
