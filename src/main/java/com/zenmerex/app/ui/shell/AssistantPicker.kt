package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.first

// Pick the assistant to open: the wanted one if present, else whoever PresenceLook picks for the
// main session, else the first one. Waits until the sessions include at least one assistant.
class AssistantPicker(private val client: HappierClient, private val main: String, private val wanted: String) {
    suspend operator fun invoke(): Assistants.Assistant {
        // Suspends until an emitted sessions map yields at least one assistant.
        val presence = client.sessions.first { HasAssistantsCheck(client)(it) }
        val list = Assistants.list(presence.values, client.accountSettings.value)
        // Matching is by session id, so wanted is compared against it.session.id.
        return list.firstOrNull { it.session.id == wanted } ?: PresenceLook.who(list, main) ?: list.first()
    }
}
