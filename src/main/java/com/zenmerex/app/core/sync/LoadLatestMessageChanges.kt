/*
 * Passes the sid straight to the client's loadLatest and returns nothing.
 */
package com.zenmerex.app.core.sync

suspend fun loadLatestMessageChanges(client: HappierClient, sid: String) {
    client.loadLatest(sid)
}
