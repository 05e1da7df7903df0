package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

/** Remove a shared server from the account. */
internal suspend fun deleteSharedMcpServer(client: HappierClient, c: HappierClient.CatalogMcp) {
    // Only the catalog id is sent; other fields are unused.
    client.deleteMcpServer(c.id)
}
