/*
 * Suspend wrapper that forwards the key and check to the client call of the same name. Any
 * exception goes straight to the caller.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.sync.HappierClient

/**
 * Поставить проверку действий [check] по ключу [key].
 */
internal suspend fun setAssistantMemoryActionCheck(
    client: HappierClient,
    key: String,
    check: AssistantMemoryEngine.ActionCheck,
) {
    client.setAssistantMemoryActionCheck(key, check)
}
