/*
 * Exposes HappierClient.readCache as a plain (key) -> JsonElement? function that ChatTails can
 * take.
 */
package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement

/** Reference to HappierClient.readCache for ChatTails. */

internal class ChatTailsReadCache(private val receiver: HappierClient) : (String) -> JsonElement? {
    /**
     * A null from the client is returned as is.
     */
    override fun invoke(key: String): JsonElement? = receiver.readCache(key)
}
