package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Сохраняет флажок видимости браузера. При неудаче записывает текст ошибки;
 * в любом случае снимает pending.
 */
internal suspend fun assistantBrowserSave(
    client: HappierClient,
    key: String,
    next: Boolean,
    failed: MutableState<String?>,
    pending: MutableState<Boolean?>,
) {
    try {
        client.setAssistantBrowser(key, next)
    } catch (e: Throwable) {
        failed.value = ErrorText.of(e, "нет связи с сервером")
    }
    // Runs after success or a caught failure, so pending always clears; on success failed is left
    // as it was, keeping any earlier error.
    pending.value = null
}
