package com.zenmerex.app.phonenode

import android.content.Context
import com.zenmerex.app.core.sync.AgentTools

// Local installer for this phone's own node: handles only OpenCode on the machine id
// recorded in the node config, and reinstalls it in place.
class PhoneNodeLocalInstaller internal constructor(private val context: Context) :
    AgentTools.LocalInstaller {
    /**
     * Reads the config from disk on each call, so it matches only once an install has written it.
     */
    override fun handles(machineId: String, toolId: String): Boolean =
        toolId == "opencode" && PhoneNode.readConfig(PhoneNode.layout(context))?.machineId == machineId

    override suspend fun install(toolId: String): AgentTools.Updated = PhoneNode.reinstallOpenCode(context)
}
