package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.time.LocalTime

/**
 * Сохраняет время отбоя на сервере. При неудаче записывает текст ошибки;
 * в любом случае снимает pending.
 */
internal suspend fun assistantSleepTimeSave(
    client: HappierClient,
    time: LocalTime,
    failed: MutableState<String?>,
    pending: MutableState<LocalTime?>,
) {
    try {
        client.setAssistantSleepTime(time)
    } catch (e: CancellationException) {
        pending.value = null
        throw e
    } catch (e: Throwable) {
        failed.value = ErrorText.of(e, "нет связи с сервером")
    }
    // Runs after success or a caught failure, so pending always clears; on success failed is left
    // as it was, keeping any earlier error.
    pending.value = null
}
