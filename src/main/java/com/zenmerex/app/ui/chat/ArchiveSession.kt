/*
 * Archives the session with the given id, passing true to the client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun archiveSession(client: HappierClient, s: String) {
    client.archive(s, true)
}
