/*
 * Exposes client.kvGet as a suspend function returning a key's value and version.
 */
package com.zenmerex.app.core.sync

private class KvGetRef(private val client: HappierClient) : suspend (String) -> Pair<String?, Long> {
    override suspend fun invoke(key: String): Pair<String?, Long> {
        return client.kvGet(key)
    }
}
