/*
 * Runs the client's full refresh, suspending until it returns.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun refreshAllChats(client: HappierClient) {
    client.refreshAll()
}
