package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules

/** Install the voices module on the given machine. */
internal suspend fun installVoicesModule(client: HappierClient, machine: String): NodeModules.Status =
    NodeModules.install(client, machine, "voices")
