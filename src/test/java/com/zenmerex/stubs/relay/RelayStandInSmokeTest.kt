package com.zenmerex.stubs.relay

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Temporary smoke test of the stand-in (sign-in over HTTP, socket.io with the app's client); to be dropped
// once the app's own code runs against it.
class RelayStandInSmokeTest {
    private val http = HttpClient.newHttpClient()

    @After fun stop() = RelayStandIn.stop()

    private fun post(url: String, body: String, token: String? = null): Pair<Int, String> {
        val b = HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
        token?.let { b.header("Authorization", "Bearer $it") }
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        return r.statusCode() to r.body()
    }

    private fun signIn(base: String, seed: ByteArray): String {
        val key = Ed25519PrivateKeyParameters(seed, 0)
        val challenge = ByteArray(32) { it.toByte() }
        val sig = Ed25519Signer().run { init(true, key); update(challenge, 0, 32); generateSignature() }
        val enc = Base64.getEncoder()
        val (code, body) = post("$base/v1/auth",
            """{"challenge":"${enc.encodeToString(challenge)}","signature":"${enc.encodeToString(sig)}","publicKey":"${enc.encodeToString(key.generatePublicKey().encoded)}"}""")
        assertEquals(body, 200, code)
        return Json.parseToJsonElement(body).jsonObject["token"]!!.jsonPrimitive.content
    }

    @Test fun signInSocketAndKvUpdate() {
        val base = RelayStandIn.start()
        val seed = ByteArray(32) { 7 }
        val a = signIn(base, seed)
        val b = signIn(base, seed)
        val bad = post("$base/v1/auth", """{"challenge":"AAAAAAAAAAAAAAAAAAAAAA==","signature":"AA==","publicKey":"AA=="}""")
        assertEquals(401, bad.first)

        val opts = IO.Options.builder().setPath("/v1/updates").setTransports(arrayOf("websocket"))
            .setAuth(mapOf("token" to b, "clientType" to "user-scoped")).build()
        val socket = IO.socket(URI.create(base), opts)
        val connected = CountDownLatch(1)
        val updated = CountDownLatch(1)
        var update: Any? = null
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.on("update") { update = it[0]; updated.countDown() }
        socket.connect()
        assertTrue(connected.await(10, TimeUnit.SECONDS))
        val pong = CountDownLatch(1)
        socket.emit("ping", Ack { pong.countDown() })
        assertTrue(pong.await(5, TimeUnit.SECONDS))

        assertEquals(200, post("$base/v1/kv", """{"mutations":[{"key":"k","value":"v1","version":-1}]}""", a).first)
        assertTrue(updated.await(5, TimeUnit.SECONDS))
        assertEquals("kv-changed", ((update as JSONObject).getJSONObject("body")).getString("t"))
        assertEquals(409, post("$base/v1/kv", """{"mutations":[{"key":"k","value":"v2","version":-1}]}""", b).first)
        socket.close()
    }
}
