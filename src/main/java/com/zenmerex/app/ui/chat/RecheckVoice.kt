/*
 * Runs the controller's voice check, storing its status or an error text, then clears the busy
 * flag and bumps the reload counter.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

suspend fun recheckVoice(
    controller: ChatController,
    status: MutableState<MachineTts.Status?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    runCatching { controller.voiceCheck() }
        .onSuccess { result -> result?.let { status.value = it } }
        .onFailure { error.value = ErrorText.of(it, "Не удалось проверить голос") }
    busy.value = false
    // Bumped on success and failure alike.
    reload.intValue = reload.intValue + 1
}
