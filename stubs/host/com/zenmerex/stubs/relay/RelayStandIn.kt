// Stand-in for the relay server (a server that commands other machines) and for the user's computer behind
// it: it is not rebuilt. A plain server on 127.0.0.1 that lets the app's own code run: HTTP, socket.io on
// /v1/updates, and machine RPC answered by ComputerStandIn.
package com.zenmerex.stubs.relay

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.engineio.server.JettyWebSocketHandler
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper
import javax.servlet.http.HttpServletResponse
import kotlinx.serialization.json.JsonObject
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter
import org.eclipse.jetty.websocket.servlet.WebSocketCreator

/** One running stand-in: its store, its HTTP and socket.io server, and the computer behind it. */
class Relay(port: Int) {
    val store = RelayStore()
    val protocol = RelayRest(this)
    val people = RelayPeople(this)
    val tables = RelayTables(this)
    val computer = ComputerStandIn(this)
    private val engineIo = EngineIoServer(EngineIoServerOptions.newFromDefault().setCorsHandlingDisabled(true))
    val sockets = RelaySockets(this, engineIo)
    private val jetty = Server()
    private val connector = ServerConnector(jetty).apply { host = "127.0.0.1"; this.port = port }
    val baseUrl: String

    init {
        jetty.addConnector(connector)
        val context = ServletContextHandler(ServletContextHandler.NO_SESSIONS).apply { contextPath = "/" }
        context.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
                engineIo.handleRequest(object : HttpServletRequestWrapper(req) {
                    override fun isAsyncSupported() = false
                }, resp)
            }
        }), "/v1/updates/*")
        context.addServlet(ServletHolder(RelayHttp(this)), "/*")
        jetty.handler = context
        NativeWebSocketServletContainerInitializer.configure(context) { _, ws ->
            // A file goes to the computer in 256 KB pieces, one sealed RPC message each: Jetty's 64 KB default would drop them.
            ws.policy.maxTextMessageSize = 1 shl 20
            ws.addMapping("/v1/updates/*", WebSocketCreator { _, _ -> JettyWebSocketHandler(engineIo) })
        }
        WebSocketUpgradeFilter.configure(context)
        jetty.start()
        baseUrl = "http://127.0.0.1:${connector.localPort}"
    }

    fun stop() {
        jetty.stop()
        engineIo.shutdown()
    }

    /** Tests only: the relay takes the link's calls and answers none (a half-dead link). */
    @Volatile var silent = false

    /** Tests only: the link drops (the port closes with its open connections) or comes back on the same port. */
    fun link(up: Boolean) = if (up) connector.start() else connector.run {
        port = localPort
        val open = connectedEndPoints.toList()
        stop()
        open.forEach { it.close() }
    }

    /** Something [account] stores changed: its other connections get an `update`. */
    fun changed(account: Account, byToken: String?, body: JsonObject) = sockets.update(account, byToken, body)

    /** A new row reaches every account that holds the session (the members of a people chat). */
    fun messageAdded(account: Account, sid: String, message: Message, byToken: String?) {
        val session = synchronized(store) { account.sessions[sid] }
        val holders = synchronized(store) { store.accounts.values.filter { it.sessions[sid] === session } }.ifEmpty { listOf(account) }
        holders.forEach { changed(it, byToken, obj("t" to "new-message", "sid" to sid, "message" to message.toJson())) }
    }

    /** The relay's grant control key (Ed25519 seed): it signs the grants an account owns. */
    private val grantSeed = Crypto.randomBytes(32)

    fun grantKey(): JsonObject = Crypto.ed25519PublicKey(grantSeed).let { pub ->
        obj("kid" to B64.encUrl(Crypto.sha256(pub)).take(16), "publicKey" to B64.encUrl(pub))
    }

    /** An `hg1` grant token: [item] ("<kind>:<id>") for [account], signed with the relay's grant key. */
    fun grantToken(account: Account, item: String, why: String, at: Long): String {
        val claim = obj("v" to 1, "kid" to grantKey().text("kid"), "sub" to account.id, "item" to item, "at" to at,
            "why" to why, "basis" to "relay")
        val signed = "hg1." + B64.encUrl(claim.toString().encodeToByteArray())
        return signed + "." + B64.encUrl(Crypto.ed25519Sign(grantSeed, signed.encodeToByteArray()))
    }

    /** Gives [account] the item [item] as an owned grant. */
    fun grant(account: Account, item: String, why: String) {
        val at = System.currentTimeMillis()
        val token = grantToken(account, item, why, at)
        synchronized(store) { account.ownedGrants += obj("item" to item, "at" to at, "why" to why, "grant" to token) }
        changed(account, null, obj("t" to "update-account", "grants" to true))
    }

    fun sealToUrl(plain: ByteArray, publicKeyB64Url: String): String =
        B64.encUrl(Crypto.sealBoxBundle(plain, B64.decUrl(publicKeyB64Url)))

    /** [plain] sealed to a device's box key (base64), as the app's own Crypto seals it. */
    fun sealTo(plain: ByteArray, publicKeyB64: String): String = computer.sealTo(plain, publicKeyB64)
}

/**
 * Starts the stand-in in-process for the tests (`RelayStandIn.start()` gives its base URL) or from the
 * README's start command (`main`). Premium, admin and owned grants stay off for every account; only test
 * code changes them, through [account].
 */
object RelayStandIn {
    @Volatile var current: Relay? = null
        private set

    init {
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog")
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN")
    }

    /** A fresh stand-in on a free loopback port; the one running before is stopped. */
    @JvmStatic
    @JvmOverloads
    fun start(port: Int = 0): String {
        stop()
        return Relay(port).also { current = it }.baseUrl
    }

    @JvmStatic
    fun stop() {
        current?.stop()
        current = null
    }

    /** A one-time invite code, as an account holder would hand one to a friend. */
    fun invite(): String = relay().store.issueInvite(null, null).code

    /**
     * The app link a fresh computer shows (`happier://terminal?key=&server=`): approving it in the app hands
     * the computer the account's machine key; its machine and a session on its folder then appear.
     */
    fun computerLink(): String = relay().computer.linkRequest()

    /** The account signed in with [publicKeyB64] (base64 of its Ed25519 key), for tests that set premium. */
    fun account(publicKeyB64: String): Account =
        synchronized(relay().store) { relay().store.accounts[publicKeyB64] } ?: error("no account $publicKeyB64")

    /** Tests only: makes the account premium and/or admin; every account starts with neither. */
    fun setPremium(publicKeyB64: String, premium: Boolean, admin: Boolean = false) {
        val a = account(publicKeyB64)
        synchronized(relay().store) { a.premium = premium; a.admin = admin }
        relay().changed(a, null, obj("t" to "update-account", "premium" to obj("premium" to premium, "admin" to admin)))
    }

    /** Tests only: gives the account an owned grant ("<kind>:<id>"), signed by the relay's grant key. */
    fun grant(publicKeyB64: String, item: String, why: String = "test") = relay().grant(account(publicKeyB64), item, why)

    private fun relay(): Relay = current ?: error("RelayStandIn is not started")

    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toInt() ?: 0)
        println("Relay stand-in on $url (put it in the login page's server field)")
        println("Invite code: ${invite()}")
        println("Computer link to approve in the app: ${computerLink()}")
        Thread.currentThread().join()
    }
}
