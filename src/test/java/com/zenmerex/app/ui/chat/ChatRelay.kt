package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * An account on the relay stand-in with its computer linked (a machine and a chat on its folder), and the
 * app's client started on it as the app starts it.
 */
class ChatRelay(dir: File) {
    val base = RelayStandIn.start()
    val creds: Credentials = runBlocking { AuthService.createAccount(base, null).first }
    val client: HappierClient
    val sid: String

    init {
        runBlocking { AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!) }
        client = HappierClient(creds, File(dir, "cache"), File(dir, "media"))
        client.start()
        sid = until({ client.sessions.value }) { it.isNotEmpty() }.keys.single()
        // The chat's new rows come over the live link only: what the relay sends before it is up never arrives.
        runBlocking { withTimeout(10_000) { client.connection.first { it == ConnState.Connected } } }
        // Start-up and every connect read the whole chat list (ReconnectCollector); the relay tells no device of its own
        // writes, so a list read before a test's write and landing after it would undo the write for good: both wait.
        runBlocking { withTimeout(20_000) { client.sessionsRefreshes.first { it >= 2 } } }
    }

    /** [n] rows written into the chat by another device, oldest first: "row 0" … */
    fun seed(n: Int) = runBlocking {
        val session = Http.request("GET", "$base/v1/sessions", creds.token)["sessions"].arr!!.single()
        val cipher = AccountKeys(creds.machineKey).cipherFor(session["dataEncryptionKey"].str)!!
        repeat(n) { i ->
            val row = jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "row $i"))
            Http.request("POST", "$base/v1/sessions/$sid/messages", creds.token,
                jsonOf("content" to jsonOf("t" to "encrypted", "c" to cipher.encrypt(row)), "localId" to "seed-$i"))
        }
    }

    /** The computer goes away: what is queued for its agent stays queued. */
    fun unlinkComputer() = runBlocking {
        val machine = Http.request("GET", "$base/v1/machines", creds.token)["machines"].arr!!.single()["id"].str!!
        Http.request("DELETE", "$base/v1/machines/$machine", creds.token)
    }

    /** Waits (on the test's thread) until [ok] holds for what [what] gives, and gives it. */
    fun <T> until(what: () -> T, ok: (T) -> Boolean): T = runBlocking {
        withTimeout(20_000) {
            var v = what()
            while (!ok(v)) { delay(50); v = what() }
            v
        }
    }

    fun stop() {
        client.stop(false)
        RelayStandIn.stop()
    }
}
