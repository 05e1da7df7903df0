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
    val initial = c._initialLoad.value
    withTimeout(10_000) { c.connection.first { it == ConnState.Connected } }
    // The start's loads (chat list, settings, profile, then the KV-kept plans, tasks, inbox, achievements …) and the connect's
    // chat list each put a whole copy in place; the relay tells no device of its own writes, so one read before a test's
    // write and landing after it would undo that write for good: all of them end first.
    withTimeout(30_000) { initial?.join(); c.sessionsRefreshes.first { it >= 2 } }
    c.refreshMachines()
    return c to c.machines.value.keys.single()
}
