package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/**
 * Включить/выключить автовспоминание памяти по ключу [key].
 */
internal suspend fun setAssistantMemoryRecall(
    client: HappierClient,
    key: String,
    on: Boolean,
) {
    // Exceptions from the client are not caught here and reach the caller.
    client.setAssistantMemoryRecall(key, on)
}
