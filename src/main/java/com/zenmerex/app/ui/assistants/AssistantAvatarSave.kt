/*
 * Saves the avatar choice through the client, dismissing on success or, on any failure, showing an
 * error and clearing busy.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Stores a chosen pack as the assistant's avatar, then closes the sheet. */
internal suspend fun saveAssistantAvatar(
    client: HappierClient,
    key: String,
    pack: String,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching { client.setAssistantAvatar(key, pack) }
        .onSuccess { onDismiss() }
        .onFailure {
            error.value = "Не сохранилось: ${ErrorText.of(it)}"
            // Busy is cleared only on failure, so a retry is possible; on success it stays set
            // while the sheet closes.
            busy.value = false
        }
}
