/*
 * Sets the session's reasoning_effort config option, sending an empty string when e is null;
 * failures are caught and ignored.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setReasoningEffort(
    client: HappierClient, info: SessionInfo, e: String?,
) {
    runCatching { client.setConfigOption(info.id, "reasoning_effort", e ?: "") }
}
