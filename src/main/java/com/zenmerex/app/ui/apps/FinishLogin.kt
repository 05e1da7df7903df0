/*
 * Completes a connector login with the text the user pasted, trimmed of surrounding whitespace,
 * then clears the pending login link.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun finishLogin(
  client: HappierClient, machine: MachineInfo, server: MachineConnectors.Server,
  pasted: MutableState<String>, loginAt: MutableState<String?>,
) {
  MachineConnectors.loginFinish(client, machine.id, server.key, pasted.value.trim())
  // Reached only when loginFinish does not throw, so a failed finish leaves loginAt set.
  loginAt.value = null
}
