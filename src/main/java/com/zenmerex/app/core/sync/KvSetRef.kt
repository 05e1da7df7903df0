package com.zenmerex.app.core.sync

/**
 * Wraps client.kvSet as a suspend (String, String?, Long) -> Long value.
 */
private class KvSetRef(private val client: HappierClient) : suspend (String, String?, Long) -> Long {
    override suspend fun invoke(p1: String, p2: String?, p3: Long): Long {
        return client.kvSet(p1, p2, p3)
    }
}
