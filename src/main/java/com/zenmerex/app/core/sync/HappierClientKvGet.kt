/*
 * Adapts a HappierClient to KvGet by passing each lookup key straight to kvGet.
 */
package com.zenmerex.app.core.sync

private class HappierClientKvGet(private val client: HappierClient) : KvGet {
    override suspend fun invoke(key: String) = client.kvGet(key)
}
