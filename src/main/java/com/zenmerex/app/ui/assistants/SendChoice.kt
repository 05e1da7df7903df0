/*
 * Saves a chat's notification choice by rewriting the account's notify policy through the client.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatNotify

// Записывает выбор уведомлений для чата в настройки аккаунта и сбрасывает pending по завершении.
internal suspend fun sendChoice(
    client: HappierClient,
    assistant: Assistants.Assistant,
    choice: ChatNotify.Choice,
    onFailed: (String) -> Unit,
    onPendingChange: (ChatNotify.Choice?) -> Unit,
) {
    runCatching {
        // Reads the current policy, sets this session's entry to `choice.value`, and writes it
        // back into the settings.
        client.updateAccountSettings { settings ->
            NotifyPolicy.into(settings, NotifyPolicy.of(settings).withChat(assistant.session.id, choice.value))
        }
    }.onFailure {
        // Any thrown error becomes a message, with a fallback text, for `onFailed`.
        onFailed(ErrorText.of(it, "нет связи с сервером"))
    }
    // Reached on success and on failure alike, so pending is cleared either way.
    onPendingChange(null)
}
