package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

/** Enable or disable a shared MCP server. */
internal suspend fun setSharedMcpEnabled(client: HappierClient, c: HappierClient.CatalogMcp, on: Boolean) {
    // Only the catalog id is sent; other fields are unused.
    client.setMcpEnabled(c.id, on)
}
