// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file
// serves socket.io on /v1/updates with the served socket.io server: it checks the token in the connect
// auth, answers `ping`, pushes `update` to an account's other connections and carries the RPC events.
package com.zenmerex.stubs.relay

import io.socket.engineio.server.Emitter
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoSocket
import io.socket.engineio.server.parser.Packet
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
import org.json.JSONObject

/** One live socket: the account and the token (device) it connected with. */
class Connection(val socket: SocketIoSocket, val account: Account, val token: String, val clientType: String?)

class RelaySockets(private val relay: Relay, engineIo: EngineIoServer) {
    private val io: SocketIoServer
    val connections = ConcurrentHashMap<String, Connection>()

    init {
        // A connect whose auth carries no live token is refused with CONNECT_ERROR ("4" + {message}) before
        // the socket.io server takes it, as a relay refuses a bad token; the client reads it as an auth failure.
        engineIo.on("connection", Emitter.Listener { args ->
            val eio = args[0] as EngineIoSocket
            eio.on("data", Emitter.Listener { a ->
                val packet = a.firstOrNull() as? String ?: return@Listener
                if (!packet.startsWith("0")) return@Listener
                val auth = runCatching { JSONObject(packet.substring(1)) }.getOrNull()
                if (relay.store.byToken(auth?.optString("token")) == null) {
                    eio.send(Packet(Packet.MESSAGE, "4" + JSONObject().put("message", "auth failed: invalid token")))
                }
            })
        })
        io = SocketIoServer(engineIo)
        io.namespace("/").on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            val auth = socket.connectData as? JSONObject
            val token = auth?.optString("token")
            val who = relay.store.byToken(token)
            if (who == null) {
                socket.disconnect(true)
            } else {
                val conn = Connection(socket, who.first, token!!, auth.optString("clientType", null))
                connections[socket.id] = conn
                socket.on("disconnect") { connections.remove(socket.id) }
                socket.on("ping") { a -> (a.lastOrNull() as? SocketIoSocket.ReceivedByLocalAcknowledgementCallback)?.sendAcknowledgement() }
                socket.registerAllEventListener { event, a ->
                    if (event == "ping" || event == "disconnect" || relay.silent) return@registerAllEventListener
                    val ack = a.lastOrNull() as? SocketIoSocket.ReceivedByLocalAcknowledgementCallback
                    val payload = a.firstOrNull()?.takeIf { it !is SocketIoSocket.ReceivedByLocalAcknowledgementCallback }?.let(::toJson) ?: JsonNull
                    val reply = Runnable {
                        val answer = try {
                            relay.protocol.event(conn, event, payload)
                        } catch (r: Refusal) {
                            obj("error" to r.error, "errorCode" to r.error)
                        }
                        synchronized(socket) { ack?.sendAcknowledgement(toOrg(answer ?: JsonNull)) }
                    }
                    // A call the computer holds until it has news goes on a thread of its own, so the connection's other calls go on.
                    if (payload.text("method")?.substringAfter(':') in ComputerStandIn.HELD) Thread(reply).apply { isDaemon = true }.start() else reply.run()
                }
            }
        }
    }

    /** Sends `update` to every connection of [account] except those of the device that made the change. */
    fun update(account: Account, byToken: String?, body: JsonObject) {
        val seq = synchronized(relay.store) { ++account.updateSeq }
        val payload = obj("id" to randomId(), "seq" to seq, "body" to body, "createdAt" to System.currentTimeMillis())
        send(account, "update", payload) { it.token != byToken }
    }

    /** A revoked device's sockets are closed. */
    fun drop(token: String) = connections.values.filter { it.token == token }.forEach { it.socket.disconnect(true) }

    fun send(account: Account, event: String, payload: JsonElement, which: (Connection) -> Boolean = { true }) {
        // One connection's sends go out one at a time (its socket takes one write at once).
        connections.values.filter { it.account == account && which(it) }.forEach { synchronized(it.socket) { it.socket.send(event, toOrg(payload)) } }
    }

    companion object {
        fun toOrg(e: JsonElement): Any = when (e) {
            is JsonObject -> JSONObject(e.toString())
            is kotlinx.serialization.json.JsonArray -> JSONArray(e.toString())
            JsonNull -> JSONObject.NULL
            else -> JSONObject("""{"v":$e}""").get("v")
        }

        fun toJson(any: Any): JsonElement = when (any) {
            is JSONObject, is JSONArray -> Json.parseToJsonElement(any.toString())
            JSONObject.NULL -> JsonNull
            is String -> json(any)
            else -> Json.parseToJsonElement(any.toString())
        }
    }
}
