/*
 * Toggles a chat pin: keys present in pins get unpinned, absent keys get pinned.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.sync.HappierClient

suspend fun pinChat(client: HappierClient, key: String, pins: State<Map<String, Long>>) {
    client.setPinned(key, !pins.value.containsKey(key))
}
