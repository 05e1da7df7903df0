package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

// Whether the given sessions include at least one assistant under the account settings.
class HasAssistantsCheck(private val client: HappierClient) {
    /**
     * Reads the current account settings on each call, so results follow settings changes.
     */
    suspend operator fun invoke(map: Map<String, SessionInfo>): Boolean =
        Assistants.list(map.values, client.accountSettings.value).isNotEmpty()
}
