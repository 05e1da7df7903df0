/*
 * Sends OkHttp traffic for hosts ending in SUFFIX through a broker instead of over the network.
 * install adds an interceptor, DNS, proxy selector, socket factory, TLS setup and hostname
 * verifier to a client builder. The interceptor rewrites request URLs to a recorded local port or
 * to `<node>.node.zenmerex` on 443. DNS maps those names to loopback. TunnelAwareSocket then
 * connects to a one-shot loopback port from bridge, whose thread carries the connection over a
 * session from muxFor or, when the broker lacks multiplexing, over a dedicated WebSocket. Routes
 * must be registered with use, add or connect first, and reset tears down the client and sessions.
 */
package com.zenmerex.app.core.net

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.SocketFactory
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.tls.OkHostnameVerifier
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Туннели: достучаться до компьютера через broker.
 *
 * Локально мы поднимаем крошечный сервер на 127.0.0.1 и говорим
 * OkHttp "ходи сюда".
 */
object Tunnels {
    /**
     * Marks a host as a tunnelled computer; nodeOf, dns, proxySelector and TunnelAwareSocket all
     * depend on it.
     */
    const val SUFFIX = ".node.zenmerex"

    /**
     * Keyed by route.host and always replaced whole, never mutated, so lock-free readers see one
     * consistent snapshot; writers synchronize on the object.
     */
    @Volatile private var routes: Map<String, TunnelRoute> = emptyMap()

    /**
     * Null means the next brokerClient access builds a fresh client from the current timeouts.
     */
    @Volatile private var brokerClientOrNull: OkHttpClient? = null

    /**
     * Keyed by keyOf; changes take the map's own lock so muxFor's check-and-replace is atomic.
     */
    private val muxes = ConcurrentHashMap<String, TunnelMux>()

    /**
     * Закрыть все сессии и сбросить клиент broker'а; следующий запрос
     * создаст новый.
     */
    fun reset() {
        // Client and sessions are detached under their locks but closed only afterwards, so close
        // work and cancellation never run while a lock is held.
        val old: OkHttpClient?
        synchronized(this) {
            old = brokerClientOrNull
            brokerClientOrNull = null
        }
        val dead: List<TunnelMux>
        synchronized(muxes) {
            dead = muxes.values.toList()
            muxes.clear()
        }
        for (m in dead) m.close()
        // Dropping the no-multiplexing marks lets the next connection try a session again.
        withoutMuxUntil.clear()
        old?.dispatcher?.cancelAll()
        old?.connectionPool?.evictAll()
    }

    /** Прогреть туннель в фоне, чтобы первый вызов не платил за рукопожатие. */
    fun warm(route: TunnelRoute) {
        // The result is discarded: the call only leaves a session in muxes, or a no-mux mark, for
        // later requests, waiting up to 15 s on its own daemon thread.
        thread(name = "tunnel-warm-${route.nodeId}", isDaemon = true) { muxFor(route, 15_000L) }
    }

    fun use(list: List<TunnelRoute>) {
        // With duplicate hosts, the last route in the list wins.
        val m = list.associateBy { it.host }
        // Compare and swap happen under the lock so concurrent use/add calls don't lose updates;
        // onChange runs outside the lock and only if the map differs.
        val changed = synchronized(this) { (m != routes).also { routes = m } }
        if (changed) onChange?.invoke()
    }

    /**
     * Only the lookup is lowercased, so stored hosts must already be lower case to match.
     */
    fun routeFor(host: String): TunnelRoute? = routes[host.lowercase()]

    /** Вызывается, когда карта маршрутов изменилась. */
    @Volatile var onChange: (() -> Unit)? = null

    /** Поднять туннель: запомнить маршрут и заранее открыть его сессию. */
    fun connect(route: TunnelRoute) {
        // The route is stored first so requests issued right after connect already find it;
        // warming then proceeds in the background.
        add(route)
        warm(route)
    }

    /** То же самое, но для одного маршрута. */
    fun add(route: TunnelRoute) {
        // The map is replaced only when the stored route for that host is missing or not equal, so
        // re-adding an identical route fires no onChange.
        val changed = synchronized(this) {
            (routes[route.host] != route).also { if (it) routes = routes + (route.host to route) }
        }
        if (changed) onChange?.invoke()
    }

    // --- прямой локальный порт ---------------------------------------

    @Volatile private var local: Map<String, Int> = emptyMap()

    /** Запомнить прямой локальный порт для компьютера. */
    fun useLocal(nodeId: String, port: Int) {
        // A new map is built so readers in rewrite and localUrlOf see either the old or the new
        // one; a repeat call for the same node replaces its port.
        local = local + (nodeId to port)
    }

    /**
     * Если для компьютера этого адреса есть прямой локальный порт —
     * вернуть адрес на него.
     */
    fun localUrlOf(serverUrl: String): String? {
        val node = nodeOf(hostOf(serverUrl)) ?: return null
        val port = local[node] ?: return null
        return "http://127.0.0.1:$port"
    }

    /** Найти туннель по номеру компьютера. */
    internal fun byNode(nodeId: String): TunnelRoute? = routes.values.firstOrNull { it.nodeId == nodeId }

    /**
     * Номер компьютера внутри имени: `app.node1.node.zenmerex` ->
     * `node1`.
     */
    fun nodeOf(host: String): String? {
        // Lowercasing first means `X.NODE1.Node.Zenmerex` still yields `node1`.
        val h = host.lowercase()
        if (!h.endsWith(SUFFIX)) return null
        // With no dot left, the whole remainder is returned: `node1.node.zenmerex` -> `node1`.
        return h.removeSuffix(SUFFIX).substringAfterLast('.')
    }

    /**
     * Адрес с прямым локальным портом переписываем на 127.0.0.1,
     * адрес с маршрутом — на `<node>.node.zenmerex`, а `/stt/...` —
     * на `stt.<node>.node.zenmerex`.
     */
    fun rewrite(url: HttpUrl): HttpUrl {
        val node = nodeOf(url.host)
        if (node != null) {
            local[node]?.let { port ->
                return url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
            }
        }

        // Unrouted hosts return the same instance, which lets the interceptor skip rebuilding the
        // request.
        val route = routeFor(url.host) ?: return url

        return if (url.pathSegments.firstOrNull() == "stt")
            url.newBuilder()
                .scheme("https")
                .host("stt.${route.nodeId}$SUFFIX").port(443)
                .encodedPath("/" + url.encodedPathSegments.drop(1).joinToString("/"))
                .build()
        else
            url.newBuilder()
                .scheme("https").host("${route.nodeId}$SUFFIX").port(443)
                .build()
    }

    /** Отпечаток публичного ключа: base64 от sha256. */
    fun pinOf(cert: X509Certificate): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded),
        )

    /** Номер компьютера, чьё имя стоит в SAN. `null` — обычный сертификат. */
    internal fun nodeOfCertificate(cert: X509Certificate): String? {
        // Each SAN entry is a list whose first element is the Integer type code; a certificate
        // without the extension yields null.
        val sans = cert.subjectAlternativeNames ?: return null
        for (san in sans) {
            val type = san.getOrNull(0) as? Int ?: continue
            if (type != 2) continue // 2 = dNSName
            // Only names under SUFFIX count and the first one decides, so a certificate carrying
            // only ordinary names yields null.
            nodeOf(san[1].toString())?.let { return it }
        }
        return null
    }

    /** Доверие серверам: цепочку проверяет системный менеджер. */
    fun trustManager(system: X509TrustManager): X509TrustManager = object : X509TrustManager {
        // Every check forwards unchanged to the system manager, so chains pass or fail exactly as
        // with the platform default.
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkServerTrusted(chain, authType)

        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }

    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // A null KeyStore makes the factory load the platform's default trust anchors.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
        // first() throws if the factory yields no X509TrustManager.
        val system = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        val tm = trustManager(system)
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
        // The hooks work as a set: the interceptor produces node names, dns maps them to loopback,
        // the selector bypasses proxies, the factory redirects the connect, and the verifier
        // checks the node against the certificate.
        return builder.addInterceptor(interceptor)
            .dns(dns)
            .proxySelector(proxySelector)
            .socketFactory(socketFactory)
            .sslSocketFactory(ssl.socketFactory, tm)
            .hostnameVerifier(hostnameVerifier)
    }

    val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            if (nodeOf(hostname) != null)
                // Keeping the hostname on the loopback address lets TunnelAwareSocket read it back
                // through hostString and find the node.
                listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))
            else
                Dns.SYSTEM.lookup(hostname)
    }

    val hostnameVerifier = HostnameVerifier { host, session ->
        val node = nodeOf(host) ?: return@HostnameVerifier OkHostnameVerifier.verify(host, session)
        // A missing or non-X509 leaf fails; otherwise the SAN node must equal the host's node, so
        // `stt.node1.node.zenmerex` passes with a SAN of `node1.node.zenmerex`.
        val cert = session.peerCertificates.firstOrNull() as? X509Certificate ?: return@HostnameVerifier false
        nodeOfCertificate(cert) == node
    }

    // --- прокси -------------------------------------------------------
    //
    // Имена *.node.zenmerex идут без прокси, остальное решает
    // системный селектор.
    val proxySelector = object : java.net.ProxySelector() {
        // Captured once at initialisation and possibly null, hence the NO_PROXY fallback and the
        // no-op failure report.
        private val system = java.net.ProxySelector.getDefault()

        override fun select(uri: URI?): List<Proxy> {
            val node = uri?.host?.let(::nodeOf)
            if (node != null) return listOf(Proxy.NO_PROXY)
            return system?.select(uri) ?: listOf(Proxy.NO_PROXY)
        }

        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
            system?.connectFailed(uri, sa, ioe)
        }
    }

    /** Сокеты, которые для имён *.node.zenmerex подключаются через туннель. */
    val socketFactory: SocketFactory = object : SocketFactory() {
        // Returns an unconnected socket; the tunnel redirect happens later in its connect
        // override.
        override fun createSocket(): Socket = TunnelAwareSocket()

        // Socket.connect(endpoint) delegates to connect(endpoint, 0), so these forms also reach
        // the override, with timeout 0.
        override fun createSocket(host: String, port: Int): Socket =
            TunnelAwareSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            TunnelAwareSocket().apply {
                // Binding precedes connect; for tunnelled hosts the bound socket then connects to
                // loopback.
                bind(InetSocketAddress(localHost, localPort))
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            TunnelAwareSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            TunnelAwareSocket().apply {
                bind(InetSocketAddress(localAddress, localPort))
                connect(InetSocketAddress(address, port))
            }
    }

    // Подменяет адрес запроса по маршрутам туннелей.
    val interceptor = Interceptor { chain ->
        val req = chain.request()
        val url = rewrite(req.url)
        // The identity check works because rewrite returns the same HttpUrl when nothing changes.
        chain.proceed(if (url === req.url) req else req.newBuilder().url(url).build())
    }

    /**
     * brokerMs sets the broker client's read and write timeouts; the whole object is also passed
     * to each new TunnelMux.
     */
    data class Timeouts(
        val brokerMs: Long = 20_000L,
        val muxOpenMs: Long = 30_000L,
        val handshakeMs: Long = 20_000L,
        val silentStreamMs: Long = 20_000L,
        val silentStreams: Int = 3,
    )

    /**
     * Read only when a broker client or session is created, so a change reaches clients built
     * after reset and new sessions.
     */
    @Volatile internal var timeouts = Timeouts()

    /**
     * Ten minutes, in milliseconds, during which a broker/node pair that reported no multiplexing
     * goes straight to carryAlone.
     */
    private const val WITHOUT_MUX_MS = 10L * 60_000L
    private val withoutMuxUntil = ConcurrentHashMap<String, Long>()
    /**
     * A 1 MiB cap on bytes queued in a carryAlone WebSocket before the local reader pauses.
     */
    private const val QUEUE_LIMIT = 1L shl 20

    private class TunnelAwareSocket : Socket() {
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val sock = endpoint as? InetSocketAddress
            // Unresolved or non-inet endpoints and ordinary hosts take the normal connect path.
            val node = sock?.hostString?.let(::nodeOf) ?: run {
                super.connect(endpoint, timeout)
                return
            }
            val loop = InetAddress.getLoopbackAddress()
            // With no route for the node, the connect fails with IOException instead of dialling
            // loopback.
            val route = byNode(node)
                ?: throw IOException("Нет пути до компьютера $node")
            // The same timeout bounds the loopback connect and, inside bridge, the accept and the
            // wait for a session.
            super.connect(InetSocketAddress(loop, bridge(route, timeout)), timeout)
        }
    }

    /**
     * Raising the dispatcher limits to 256 keeps many parallel WebSockets to one broker from
     * queueing behind OkHttp's per-host default of 5; 30 s pings keep idle sockets alive.
     */
    private fun newBrokerClient(t: Timeouts): OkHttpClient =
        OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply {
                maxRequests = 256
                maxRequestsPerHost = 256
            })
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(t.brokerMs, TimeUnit.MILLISECONDS)
            .writeTimeout(t.brokerMs, TimeUnit.MILLISECONDS)
            .pingInterval(30L, TimeUnit.SECONDS)
            .build()

    private val brokerClient: OkHttpClient
        get() = brokerClientOrNull ?: synchronized(this) {
            brokerClientOrNull ?: newBrokerClient(timeouts).also { brokerClientOrNull = it }
        }

    /**
     * Including the broker means the same node reached through two brokers gets separate sessions.
     */
    private fun keyOf(route: TunnelRoute) = "${route.broker}|${route.nodeId}"

    internal fun session(route: TunnelRoute): TunnelMux? = muxes[keyOf(route)]

    private fun withoutMux(route: TunnelRoute): Boolean =
        (withoutMuxUntil[keyOf(route)] ?: 0L) > System.currentTimeMillis()

    /**
     * Живая сессия к компьютеру или `null`. Если broker не умеет
     * мультиплексирование, на время запоминаем это и обходимся без него.
     */
    private fun muxFor(route: TunnelRoute, timeoutMs: Long): TunnelMux? {
        val key = keyOf(route)
        if (withoutMux(route)) return null
        val mux = synchronized(muxes) {
            // A closed or stale session is closed and replaced inside the lock, so only one live
            // session per key exists.
            muxes[key]?.takeUnless { it.state == TunnelMux.State.Closed || it.stale() }
                ?: run {
                    muxes[key]?.close()
                    // remove(key, gone) removes only that exact instance, so a closing old session
                    // cannot evict its replacement.
                    TunnelMux(route, brokerClient, timeouts) { gone -> muxes.remove(key, gone) }
                        .also { muxes[key] = it }
                }
        }
        // The wait happens outside the lock, so slow opens don't block other keys.
        if (mux.awaitOpen(timeoutMs)) return mux
        // Only an unsupported result sets the mark; a plain timeout returns null unmarked, so the
        // next call retries.
        if (mux.unsupported) withoutMuxUntil[key] = System.currentTimeMillis() + WITHOUT_MUX_MS
        return null
    }

    /**
     * Одноразовый локальный порт на 127.0.0.1: первое подключение к нему
     * уходит в туннель до компьютера.
     */
    internal fun bridge(route: TunnelRoute, timeoutMs: Int): Int {
        // Port 0 lets the OS pick a free port; the server closes right after the first accept, so
        // only one connection is ever carried.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Timeout 0 would make accept block forever, so 15 s is used; an OkHttp connect timeout of
        // 10000 means a 10 s wait.
        server.soTimeout = if (timeoutMs > 0) timeoutMs else 15_000
        thread(name = "tunnel-${route.nodeId}", isDaemon = true) {
            // SocketTimeoutException is an IOException, so an unused port just ends the thread.
            val client = try {
                server.accept()
            } catch (_: IOException) {
                null
            } finally {
                runCatching { server.close() }
            }
            if (client == null) return@thread
            // Failures from open() become null, sending the connection to the fallbacks below.
            val stream = muxFor(route, if (timeoutMs <= 0) 15_000L else timeoutMs.toLong())
                ?.let { mux -> runCatching { mux.open() }.getOrNull() }
            when {
                // A stream carries the socket; without one, carryAlone runs only if the pair is
                // marked, otherwise the client is closed and OkHttp sees a dropped connection.
                stream != null -> stream.carry(client)
                withoutMux(route) -> carryAlone(route, client)
                else -> runCatching { client.close() }
            }
        }
        // The port is returned before accept runs; the listening socket already exists, so the
        // caller's connect waits in the backlog.
        return server.localPort
    }

    /** Отдельный WebSocket на одно подключение — когда сессии нет. */
    private fun carryAlone(route: TunnelRoute, local: Socket) {
        // The flag makes end run once, whether triggered by the read loop, onClosing, onFailure or
        // a failed write.
        val closed = AtomicBoolean(false)
        val out = local.getOutputStream()
        var ws: WebSocket? = null

        fun end() {
            if (closed.compareAndSet(false, true)) {
                runCatching { ws?.close(1000, null) }
                runCatching { local.close() }
            }
        }

        val request = Request.Builder()
            .url("${route.broker}/tunnel/v1/connect?node=${route.nodeId}")
            .build()
        val socket = brokerClient.newWebSocket(request, object : WebSocketListener() {
            // Binary frames are written in arrival order on OkHttp's reader thread; text frames
            // fall to the listener's default, which ignores them.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (closed.get()) return
                try {
                    out.write(bytes.toByteArray())
                    out.flush()
                } catch (_: IOException) {
                    end()
                }
            }

            // A close from the broker ends both sides; end answers with code 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = end()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()
        }).also { ws = it }

        // The calling thread pumps local bytes to the WebSocket in reads of up to 16 KiB.
        val buf = ByteArray(16384)
        try {
            val input = local.getInputStream()
            while (!closed.get()) {
                val read = input.read(buf)
                // A negative read is end of stream from the local side.
                if (read < 0) break
                // Не копить в очереди WebSocket больше лимита.
                while (socket.queueSize() > QUEUE_LIMIT && !closed.get()) Thread.sleep(5L)
                // send returns false once the WebSocket is closing or its own queue limit is hit,
                // which ends the loop.
                if (!socket.send(buf.toByteString(0, read))) break
            }
        } catch (_: IOException) {
        } finally {
            // Every exit path, whether end of stream, I/O error or failed send, closes both the
            // WebSocket and the local socket.
            end()
        }
    }
}
