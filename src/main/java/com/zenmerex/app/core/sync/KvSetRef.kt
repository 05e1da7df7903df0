/*
 * Wraps client.kvSet as a suspend function of key, nullable value and expected version.
 */
package com.zenmerex.app.core.sync

private class KvSetRef(private val client: HappierClient) : suspend (String, String?, Long) -> Long {
    override suspend fun invoke(key: String, value: String?, expectedVersion: Long): Long {
        return client.kvSet(key, value, expectedVersion)
    }
}
