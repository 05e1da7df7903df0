package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/** Probes the machine's tools; a failed probe gives an empty map. */
internal suspend inline fun detectAgents(client: HappierClient, info: MachineInfo, compact: Boolean) =
    runCatching { AgentTools.detect(client, info.id, latest = !compact, copies = !compact) }
        .getOrDefault(emptyMap())
