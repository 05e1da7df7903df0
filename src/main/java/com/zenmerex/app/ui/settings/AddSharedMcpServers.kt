package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

/** Add every staged shared server through the client. */
internal suspend fun addSharedMcpServers(drafts: List<McpDraft>, client: HappierClient) {
    // Added one by one in list order; a throw skips later drafts.
    for (d in drafts) {
        client.addMcpServer(d.name, null, d.command, d.args, d.url, d.env)
    }
}
