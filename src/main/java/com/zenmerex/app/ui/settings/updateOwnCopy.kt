package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/**
 * Updates the own copy of the tool. On success the message is shown together with the
 * reported version and onChanged is called.
 */
internal suspend fun updateOwnCopy(
    client: HappierClient,
    info: MachineInfo,
    tool: AgentTools.Tool,
    copy: AgentTools.Copy,
    onChanged: () -> Unit,
    said: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<String?>
) {
    val updated = AgentTools.updateCopy(client, info.id, tool, copy)
    // On success the message and version join, e.g. "Updated · 1.2.0", skipping nulls; the second
    // value is true on failure.
    said.value = (if (updated.ok) listOfNotNull(updated.message, updated.version).joinToString(" · ") else updated.message) to !updated.ok
    // busy is cleared whether the update worked or not.
    busy.value = null
    if (updated.ok) onChanged()
}
