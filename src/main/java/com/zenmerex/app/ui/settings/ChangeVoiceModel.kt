package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

/**
 *  Применяет изменение голосовых моделей: при успехе передаёт свежий статус в [onStatus],
 *  при ошибке пишет её текст в [error], в конце снимает флажок [busy].
 */
internal suspend fun changeVoiceModel(
    onStatus: (MachineTts.Status?) -> Unit,
    call: suspend () -> MachineTts.Status?,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null status still counts as success and goes to onStatus; error is left untouched then.
    runCatching { call() }
        .onSuccess(onStatus)
        .onFailure { error.value = ErrorText.of(it, "Не удалось изменить модель голоса") }
    // Reached after either outcome, because runCatching absorbs the failure.
    busy.value = false
}
