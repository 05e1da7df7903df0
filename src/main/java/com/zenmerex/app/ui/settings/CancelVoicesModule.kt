package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules

/** Cancel a running install of the voices module on the given machine. */
internal suspend fun cancelVoicesModule(client: HappierClient, machine: String): NodeModules.Status =
    NodeModules.cancel(client, machine, "voices")
