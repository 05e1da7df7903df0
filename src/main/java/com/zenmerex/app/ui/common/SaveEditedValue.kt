/*
 * Trims the draft and passes it to onSave. Success closes the editor and sets said to "Сохранено".
 * Failure stores ErrorText.of's text, with a fallback, in failed.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun saveEditedValue(
    onSave: suspend (String) -> Unit,
    draft: MutableState<String>,
    open: MutableState<Boolean>,
    said: MutableState<String>,
    failed: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val value = draft.value.trim()
    runCatching { onSave(value) }
        .onSuccess {
            open.value = false
            said.value = "Сохранено"
        }
        .onFailure {
            // runCatching also catches cancellation, so it is rethrown here. busy is cleared first
            // because the final reset is skipped.
            if (it is CancellationException) {
                busy.value = false
                throw it
            }
            failed.value = ErrorText.of(it, "Не сохранилось")
        }
    busy.value = false
}
