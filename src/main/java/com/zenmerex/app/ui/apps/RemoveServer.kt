/*
 * Removes a server's connector from a machine by machine id and server key, passing null as the
 * last argument; any failure propagates to the caller.
 */
package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun removeServer(
  client: HappierClient, machine: MachineInfo, server: MachineConnectors.Server,
) {
  MachineConnectors.remove(client, machine.id, server.key, null)
}
