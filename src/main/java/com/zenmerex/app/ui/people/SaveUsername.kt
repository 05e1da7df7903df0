package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.zenmerex.app.core.net.ErrorText

/** Сохранить ник с понятной ошибкой; во всех путях (и по отмене) снимает busy. */
internal suspend fun saveUsername(
    onSave: suspend (String) -> Unit,
    value: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        onSave(value.value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = ErrorText.of(e, "Не сохранилось")
    } finally {
        // Runs after success, failure and cancellation, so busy is always cleared.
        busy.value = false
    }
}
