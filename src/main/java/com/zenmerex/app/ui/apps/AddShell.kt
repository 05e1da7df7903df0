/*
 * Adds one shell to a server on a machine, handing MachineConnectors only the machine id, server
 * key and shell id.
 */
package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun addShell(
  client: HappierClient, machine: MachineInfo, server: MachineConnectors.Server, shell: MachineConnectors.Shell,
) {
  MachineConnectors.add(client, machine.id, server.key, shell.id)
}
