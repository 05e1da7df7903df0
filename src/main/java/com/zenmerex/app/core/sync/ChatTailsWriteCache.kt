/*
 * Exposes HappierClient.writeCache as a (key, value) -> Boolean function, the write side of
 * ChatTailsReadCache.
 */
package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement

internal class ChatTailsWriteCache(private val receiver: HappierClient) : (String, JsonElement) -> Boolean {
    override fun invoke(key: String, value: JsonElement): Boolean = receiver.writeCache(key, value)
}
