/*
 * Flips the assistant pin by sending the inverse of now.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun pinAssistant(client: HappierClient, key: String, now: Boolean) {
    client.setAssistantPinned(key, !now)
}
