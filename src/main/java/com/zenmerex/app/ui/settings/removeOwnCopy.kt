/*
 * Removes one tool copy on a machine and writes the outcome into Compose state that the caller
 * owns.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/** Removes the own copy of the tool and reports the result. */
internal suspend fun removeOwnCopy(
    client: HappierClient,
    info: MachineInfo,
    tool: AgentTools.Tool,
    copy: AgentTools.Copy,
    onChanged: () -> Unit,
    said: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<String?>,
    removed: MutableState<Boolean>
) {
    val result = AgentTools.removeCopy(client, info.id, tool, copy)
    // The Boolean is true on failure, so the message can be shown as an error.
    said.value = result.message to !result.ok
    // Busy is cleared on success and on failure alike.
    busy.value = null
    // Removed and onChanged are set only when the removal succeeded.
    if (result.ok) {
        removed.value = true
        onChanged()
    }
}
