package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

// Removes the voice, falls back to the default voice if it was selected, and triggers a reload.
private suspend fun removeVoiceCall(
    v: MachineTts.Voice,
    controller: ChatController,
    error: MutableState<String?>,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    // Failure is stored in error rather than thrown.
    runCatching { controller.removeVoice(v.id); Unit }.onFailure { error.value = ErrorText.of(it) }
    // Runs even when removal failed, so selection still falls back.
    if (selected.value == v.id) selected.value = "default"
    busy.value = false
    // Runs after either outcome, so busy is cleared and a reload follows.
    reload.intValue++
}
