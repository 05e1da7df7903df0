/*
 * Applies a voice model change through the given call, storing the new status or an error text in
 * Compose state, then clears the busy flag.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts

import kotlinx.coroutines.delay

suspend fun changeVoiceModel(
    call: suspend () -> MachineTts.Status,
    status: MutableState<MachineTts.Status?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    // On failure the old status stays, so the install check below still looks at the previously
    // loaded models.
    runCatching { call() }
        .onSuccess { status.value = it }
        .onFailure { error.value = ErrorText.of(it, "Не удалось изменить модель голоса") }
    busy.value = false
    // Poll while a model is still installing.
    if (status.value?.models?.any { it.state == MachineModels.State.Installing } == true) {
        delay(2000L)
        // The counter is only bumped when a model is installing, two seconds after the change
        // finished.
        reload.intValue = reload.intValue + 1
    }
}
