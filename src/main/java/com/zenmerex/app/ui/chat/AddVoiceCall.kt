/*
 * Uploads a voice through the controller, selecting its id on success or recording an error text
 * on failure; busy and reload are updated afterwards whichever way it went.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText

// Voice name is the file name without extension, capped at 60 chars.
private suspend fun addVoiceCall(
    controller: ChatController,
    name: String,
    bytes: ByteArray,
    selected: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    runCatching {
        // Example: "my.voice.wav" gives "my.voice"; ".wav" gives a blank name, so the fallback is
        // used.
        val voiceName = name.substringBeforeLast('.').take(60).ifBlank { "Голос" }
        controller.addVoice(voiceName, bytes)
    }.onSuccess { selected.value = it.id }.onFailure {
        error.value = ErrorText.of(it, "Не удалось добавить голос")
    }
    busy.value = false
    reload.intValue++
}
