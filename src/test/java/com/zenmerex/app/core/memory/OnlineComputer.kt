package com.zenmerex.app.core.memory

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.io.File

/** A new account on the relay stand-in with one linked computer, and the app's client online (stop both after). */
suspend fun onlineComputer(dir: File): Pair<HappierClient, String> {
    val base = RelayStandIn.start()
    val (creds, _) = AuthService.createAccount(base, null)
    AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
    val c = HappierClient(creds, File(dir, "cache"), File(dir, "media"))
    c.start()
    withTimeout(10_000) { c.connection.first { it == ConnState.Connected } }
    c.refreshMachines()
    return c to c.machines.value.keys.single()
}
