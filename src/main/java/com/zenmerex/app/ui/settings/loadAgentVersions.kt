/*
 * Reads each known tool's version from one machine into a Compose snapshot map keyed by tool id.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun loadAgentVersions(
    versions: SnapshotStateMap<String, String>,
    client: HappierClient,
    info: MachineInfo
) {
    // A null version leaves any earlier entry for that tool untouched.
    for (tool in AgentTools.all) AgentTools.version(client, info.id, tool)?.let { versions[tool.id] = it }
}
