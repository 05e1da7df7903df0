/*
 * Sends a session's model choice, with null mapped to "default"; runCatching swallows any failure
 * and the result is discarded.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setSessionModel(
    client: HappierClient, info: SessionInfo, m: String?,
) {
    runCatching { client.setModel(info.id, m ?: "default") }
}
