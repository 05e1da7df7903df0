package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

/**
 * The place of [assistant] at a table, named by its portrait key (its computer, '/', its slug);
 * null when the assistant isn't on a computer this account knows, since that computer plays its turns.
 */
internal fun assistantSeat(client: HappierClient, assistant: Assistants.Assistant): JsonObject? {
    val machine = assistant.session.machineId ?: return null
    if (client.machines.value[machine] == null) return null
    val key = Assistants.avatarKey(assistant.session) ?: return null
    return ServerTables.seat("assistant", assistant = key, name = assistant.name, agent = assistant.session.agent?.id)
}
