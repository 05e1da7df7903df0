package com.zenmerex.app.core.net

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.hJson
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket.IO client for /v1/updates.
 *
 * Payloads are JsonElement at this boundary; conversion to/from Socket.IO's
 * org.json happens once, in and out.
 */
class SocketClient(
    private val serverUrl: String,
    private val token: String,
    okHttp: OkHttpClient,
) {
    private val _state = MutableStateFlow<ConnState>(ConnState.Disconnected)
    val state: StateFlow<ConnState> = _state

    /**
     * How many times this client instance has connected -- 0 while it has never connected.
     */
    @Volatile var connection: Long = 0
        private set

    /**
     * When we last HEARD the server (connect, inbound traffic or a ping answer on this socket), in ms
     * since the epoch.
     */
    @Volatile var lastHeardAt: Long = 0
        private set

    /**
     * The extra buffer lets tryEmit on the Socket.IO callback thread return without suspending.
     * Once 512 payloads are pending for a slow collector, tryEmit fails and the payload is
     * dropped. With no collector, nothing is kept.
     */
    private val _updates = MutableSharedFlow<JsonElement>(extraBufferCapacity = 512)
    /** Server-side 'update' broadcasts. */
    val updates: SharedFlow<JsonElement> = _updates

    private val _ephemeral = MutableSharedFlow<JsonElement>(extraBufferCapacity = 512)
    /**
     * Transient payloads from the 'ephemeral' event, kept apart from [updates].
     */
    val ephemeral: SharedFlow<JsonElement> = _ephemeral

    /**
     * Emitted on EVERY (re)connection -- reconnects included.
     */
    private val _reconnects = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val reconnects: SharedFlow<Unit> = _reconnects

    private val socket: Socket

    init {
        val opts = IO.Options.builder()
            .setPath("/v1/updates")
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setReconnectionDelay(1000)
            .setReconnectionDelayMax(10_000)
            .setAuth(mapOf("token" to token, "clientType" to "user-scoped"))
            .build()
        // OkHttp carries the Socket.IO transport.
        opts.callFactory = okHttp as Call.Factory
        opts.webSocketFactory = okHttp as WebSocket.Factory

        socket = IO.socket(URI.create(serverUrl), opts)
        socket.on(Socket.EVENT_CONNECT) { connected() }
        socket.on(Socket.EVENT_DISCONNECT) {
            AppLog.i(TAG, "disconnected: ${it.firstOrNull()}")
            _state.value = ConnState.Disconnected
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val msg = args.firstOrNull()?.toString().orEmpty()
            AppLog.w(TAG, "connect error: $msg")
            // Reconnection is on (setReconnection above), so Socket.IO keeps retrying with backoff;
            // a failed attempt surfaces as Connecting. Only an auth rejection (bad/expired token)
            // is terminal -- retrying can't fix that.
            val authFailed = msg.contains("auth", true) || msg.contains("token", true)
            // Any message containing "auth" or "token", in any case, counts as terminal.
            // Everything else stays Connecting while Socket.IO retries.
            _state.value = if (authFailed) ConnState.AuthFailed else ConnState.Connecting
        }
        // Every inbound broadcast refreshes lastHeardAt, even when its payload fails to parse.
        socket.on("update") { a -> lastHeardAt = System.currentTimeMillis(); a.firstOrNull()?.let { toJson(it)?.let(_updates::tryEmit) } }
        socket.on("ephemeral") { a -> lastHeardAt = System.currentTimeMillis(); a.firstOrNull()?.let { toJson(it)?.let(_ephemeral::tryEmit) } }
    }

    internal fun connected() {
        AppLog.i(TAG, "connected")
        // Counts every connect, reconnects included. A value of 2 means one reconnect.
        connection += 1
        lastHeardAt = System.currentTimeMillis()
        _state.value = ConnState.Connected
        // Signal EVERY connect, reconnects too.
        _reconnects.tryEmit(Unit)
    }

    fun connect() { _state.value = ConnState.Connecting; socket.connect() }
    /**
     * Listeners are removed first, so the disconnect handler does not run. The state is set here
     * directly instead.
     */
    fun disconnect() { socket.off(); socket.disconnect(); socket.close(); _state.value = ConnState.Disconnected }
    /** True while the Socket.IO connection is up. */
    val isConnected: Boolean get() = socket.connected()

    /**
     * Force a fresh connection if the socket is down, or if [force] is set. An already-healthy
     * connection is left alone unless [force] is set.
     */
    fun reconnectNow(force: Boolean = false) {
        if (socket.connected() && !force) return
        socket.disconnect()          // kill any stale half-dead transport first
        _state.value = ConnState.Connecting
        socket.connect()
    }

    /**
     * Liveness check: asks over the live transport and waits only [PING_MS]. If the server doesn't
     * answer, the socket is treated as half-dead and redialed now. Returns whether the socket answered.
     */
    suspend fun verifyOrReconnect(): Boolean {
        // A socket that is already down is redialed without pinging, and the call reports no
        // answer.
        if (!socket.connected()) { reconnectNow(); return false }
        // On timeout this yields null and cancels the wait. The isActive check keeps a late Ack
        // from resuming a cancelled continuation.
        val answered = withTimeoutOrNull(PING_MS) {
            suspendCancellableCoroutine<Boolean> { k ->
                socket.emit("ping", Ack { if (k.isActive) k.resume(true) })
            }
        }
        // A null from the timeout fails this check, just like a missing answer.
        if (answered == true) { lastHeardAt = System.currentTimeMillis(); return true }
        AppLog.i(TAG, "no answer to ping after a change of network: reconnecting")
        reconnectNow(force = true)
        return false
    }

    fun emit(event: String, payload: JsonElement) { socket.emit(event, toOrg(payload)) }

    /** Client-initiated ack call; the answer's first argument, or JsonNull. */
    suspend fun emitWithAck(event: String, payload: JsonElement, timeoutMs: Long = 30_000L): JsonElement =
        AckCall.run(timeoutMs, CONNECT_WAIT_MS, state, { socket.connected() }) { ok ->
            socket.emit(event, arrayOf(toOrg(payload)), Ack { a -> ok(a.firstOrNull()?.let { toJson(it) } ?: JsonNull) })
        }

    companion object {
        private const val TAG = "SocketClient"
        /** How long [verifyOrReconnect] waits for the server to answer its ping. */
        const val PING_MS = 6_000L
        /** Connection wait handed to [AckCall] by [emitWithAck]. */
        const val CONNECT_WAIT_MS = 10_000L

        /**
         * kotlinx-serialization JsonElement → Socket.IO org.json payload. Handles objects, arrays and
         * scalars, incl. null.
         */
        fun toOrg(e: JsonElement): Any {
            // Round-trips through JSON text so that one parser handles every kind of payload.
            // Objects and arrays are picked by their first character. Scalars get wrapped as
            // {"v":...}, because org.json only parses a bare value inside a container. For
            // example, 5 becomes {"v":5}, which yields 5, and null yields JSONObject.NULL.
            val s = hJson.encodeToString(JsonElement.serializer(), e)
            return when {
                s.startsWith("{") -> JSONObject(s)
                s.startsWith("[") -> JSONArray(s)
                else -> JSONObject("""{"v":$s}""").get("v")
            }
        }

        /** Socket.IO org.json payload → JsonElement, or null if it can't be parsed. */
        fun toJson(any: Any): JsonElement? = runCatching {
            // JSONObject.NULL is matched by value, since it is not a JSONObject. Strings are
            // quoted before parsing so they stay strings: "true" remains the text "true", not a
            // boolean.
            when (any) {
                is JSONObject, is JSONArray -> hJson.parseToJsonElement(any.toString())
                JSONObject.NULL -> JsonNull
                is String -> hJson.parseToJsonElement(JSONObject.quote(any))
                else -> hJson.parseToJsonElement(any.toString())
            }
        }.getOrNull()
    }
}
