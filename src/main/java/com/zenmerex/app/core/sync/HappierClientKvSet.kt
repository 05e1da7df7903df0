/*
 * Adapts a HappierClient to KvSet by passing the key, value and expected version straight to
 * kvSet.
 */
package com.zenmerex.app.core.sync

private class HappierClientKvSet(private val client: HappierClient) : KvSet {
    override suspend fun invoke(key: String, value: String, expectedVersion: Long) =
        client.kvSet(key, value, expectedVersion)
}
