/*
 * Requests more archived chats from the client, without any idle or error check.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun loadMoreArchived(client: HappierClient) {
    client.archivedChats.loadMore()
}
