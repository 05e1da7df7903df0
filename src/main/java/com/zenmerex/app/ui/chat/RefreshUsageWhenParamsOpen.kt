/*
 * Refreshes stale usage only while ui.paramsOpen is true, and runCatching discards any failure
 * from that refresh.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun refreshUsageWhenParamsOpen(
    ui: ChatScreenUi,
    client: HappierClient,
) {
    if (ui.paramsOpen) {
        runCatching { client.refreshUsageIfStale() }
    }
}
