package com.zenmerex.app.core.net

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * A local listener that feeds bytes into the tunnel. Clients connect to 127.0.0.1:[port]; every
 * accepted socket is relayed over TLS through [Tunnels.bridge], with the node's certificate pinned and
 * the node's name sent as SNI.
 *
 * The port is [preferredPort] when it can be bound, otherwise one the OS picks.
 */
class TunnelEntrance(
    private val route: TunnelRoute,
    service: String = "",
    preferredPort: Int = 0,
    private val log: (String) -> Unit = {},
) : Closeable {
    // TLS name of the node, prefixed with the service when one is given.
    private val host: String = listOfNotNull(service.takeIf { it.isNotEmpty() }, route.nodeId, "node", "zenmerex")
        .joinToString(".")
    /** Listens on loopback only. */
    private val server = bindLoopback(preferredPort)
    private val tls: SSLSocketFactory
    @Volatile private var closed = false

    // Connections currently held: accepted and not yet finished.
    private val live = AtomicInteger()

    // The over-limit message is logged once, until a connection reaches the node again.
    @Volatile private var refusedSaid = false

    @Volatile private var failuresInRow = 0

    val port: Int get() = server.localPort
    val url: String get() = "http://127.0.0.1:$port"

    init {
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                throw CertificateException("no clients")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val cert = chain.firstOrNull()
                    ?: throw CertificateException("Компьютер не подтвердил свою подлинность")
                // The default CA chain is never consulted: the leaf certificate must name
                // route.nodeId and match route.pin, or the handshake fails.
                if (Tunnels.nodeOfCertificate(cert) != route.nodeId || Tunnels.pinOf(cert) != route.pin)
                    throw CertificateException("Подлинность компьютера не подтверждена")
            }
        }
        tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }.socketFactory
        // Start preparing the route before the first connection needs it.
        Tunnels.warm(route)

        Thread({
            while (!closed) {
                val local = try {
                    server.accept()
                } catch (e: IOException) {
                    // A closed entrance ends the loop; any other failure is logged and retried.
                    if (closed || server.isClosed) break
                    log("tunnel entrance: accept failed: ${e.message}")
                    // The pause keeps a persistent accept error from spinning the loop.
                    Thread.sleep(1000)
                    continue
                }
                // Only the accept thread increments. When 256 are held, the next connection reads
                // 257, which is over MAX_CONNECTIONS, so it is refused.
                if (live.incrementAndGet() > MAX_CONNECTIONS) {
                    // Over the limit: give the slot back and drop the connection.
                    live.decrementAndGet()
                    runCatching { local.close() }
                    if (!refusedSaid) log("tunnel entrance: $MAX_CONNECTIONS connections at once — refusing more until they end")
                    refusedSaid = true
                    continue
                }
                try {
                    Thread({ serve(local) }, "tunnel-entrance-conn").apply { isDaemon = true }.start()
                } catch (e: Throwable) {
                    // No thread means no serve() to release the slot: give it back here.
                    live.decrementAndGet()
                    runCatching { local.close() }
                    log("tunnel entrance: no thread for a connection: ${e.message}")
                }
            }
        }, "tunnel-entrance-${route.nodeId}").apply { isDaemon = true }.start()
    }

    private fun serve(local: Socket) {
        var remote: SSLSocket? = null
        var raw: Socket? = null
        try {
            raw = Socket()
            raw.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), Tunnels.bridge(route, CONNECT_MS)), CONNECT_MS)
            // raw is already connected to the bridge, so host and 443 only name the TLS session.
            // autoClose true makes closing remote close raw as well.
            remote = tls.createSocket(raw, host, 443, true) as SSLSocket
            remote.sslParameters = remote.sslParameters.apply { serverNames = listOf(SNIHostName(host)) }
            // The handshake timeout applies only to the handshake. It is reset to 0 afterwards so
            // idle relayed streams are never cut by a read timeout.
            remote.soTimeout = Tunnels.timeouts.handshakeMs.toInt()   // a node that never speaks must not pin this thread
            remote.startHandshake()
            remote.soTimeout = 0
            reached()
            // Two pumps share this count; whichever finishes second releases the connection's
            // slot, so the slot is held until both directions have ended.
            val open = AtomicInteger(2)
            pump(open, local, remote)
            pump(open, remote, local)
            // No join: each pump closes both ends when it finishes.
        } catch (e: Exception) {
            runCatching { remote?.close() }
            runCatching { raw?.close() }
            runCatching { local.close() }
            // On this path no pump was started, so the slot taken in the accept loop must be given
            // back here.
            live.decrementAndGet()
            // An entrance that has been closed has nothing to report.
            if (!closed) failed(e)
        }
    }

    private fun pump(open: AtomicInteger, src: Socket, dst: Socket): Thread = Thread {
        try {
            src.getInputStream().copyTo(dst.getOutputStream(), 16 * 1024)
        } catch (_: IOException) {
            // Either end going away ends the stream.
        } finally {
            // Close both ends; the last pump of a connection gives its slot back.
            runCatching { dst.close() }
            // Closing both ends makes the other pump's read fail, so one side ending stops the
            // whole connection.
            runCatching { src.close() }
            if (open.decrementAndGet() == 0) live.decrementAndGet()
        }
    }.apply { isDaemon = true; start() }

    private fun reached() {
        refusedSaid = false
        val failed = failuresInRow
        failuresInRow = 0
        if (failed > 0) log("tunnel entrance: connections reach the node again (after $failed that did not)")
    }

    private fun failed(e: Exception) {
        // Only the first failure in a row is logged; reached() reports the total once a connection
        // gets through.
        failuresInRow++
        if (failuresInRow == 1) log("tunnel entrance: a connection did not reach the node: ${e.javaClass.simpleName}: ${e.message}")
    }

    override fun close() {
        // closed is set before the server closes, so the accept loop treats its resulting
        // IOException as the end, not a failure.
        closed = true
        runCatching { server.close() }
    }

    companion object {
        /** Connections served at once; more are refused until some end. */
        const val MAX_CONNECTIONS = 256

        // Timeout for reaching the tunnel bridge.
        private const val CONNECT_MS = 15_000

        /** Binds [preferred] on loopback, retrying while it is busy, and falls back to a port the OS picks. */
        fun bindLoopback(preferred: Int = 0, attempts: Int = 10, pauseMs: Long = 300): ServerSocket {
            // A preferred port of 0 or outside 1..65535 skips straight to an OS-picked port. With
            // the defaults, a busy port costs 10 tries and up to 9 pauses of 300 ms (2.7 s) before
            // the fallback.
            if (preferred in 1..65535) repeat(attempts) { attempt ->
                try {
                    return ServerSocket(preferred, 50, InetAddress.getLoopbackAddress())
                } catch (e: IOException) {
                    // There is no pause after the last attempt; the fallback bind follows at once.
                    if (attempt < attempts - 1) Thread.sleep(pauseMs)
                }
            }
            return ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        }
    }
}
