package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentSignIn
import com.zenmerex.app.core.sync.HappierClient

/**
 * Whether the computer [machineId] can sign an agent in into a kept account profile (the
 * sandbox's login); null when it could not tell.
 */
suspend fun signInSupported(client: HappierClient, machineId: String): Boolean? =
    AgentSignIn.supported(AgentInstall.calls(client, machineId), AgentSignIn.PROFILE_KIND)
