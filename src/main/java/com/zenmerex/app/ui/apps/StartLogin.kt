/*
 * Starts a connector login, stores the returned URL in loginAt, then tries to open it.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun startLogin(
  client: HappierClient, machine: MachineInfo, server: MachineConnectors.Server,
  loginAt: MutableState<String?>, uri: UriHandler,
) {
  val url = MachineConnectors.loginStart(client, machine.id, server.key)
  // Stored before openUri so the link stays available when opening fails, since runCatching
  // swallows that error.
  loginAt.value = url
  runCatching { uri.openUri(url) }
}
