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
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
        val challenge = ByteArray(32) { it.toByte() }
        val (code, body) = post("$base/v1/auth",
            """{"challenge":"${B64.enc(challenge)}","signature":"${B64.enc(Crypto.ed25519Sign(seed, challenge))}","publicKey":"${B64.enc(Crypto.ed25519PublicKey(seed))}"}""")
        assertEquals(body, 200, code)
        return Json.parseToJsonElement(body).jsonObject["token"]!!.jsonPrimitive.content
    }

    private fun get(url: String, token: String): String =
        http.send(HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer $token").build(), HttpResponse.BodyHandlers.ofString()).body()

    @Test fun computerAnswersSealedRpcAndChat() {
        val base = RelayStandIn.start()
        val seed = ByteArray(32) { 3 }
        val enc = Base64.getEncoder()
        val challenge = ByteArray(32) { 1 }
        val (_, body) = post("$base/v1/auth", """{"challenge":"${enc.encodeToString(challenge)}","signature":"${enc.encodeToString(Crypto.ed25519Sign(seed, challenge))}","publicKey":"${enc.encodeToString(Crypto.ed25519PublicKey(seed))}"}""")
        val token = Json.parseToJsonElement(body).jsonObject["token"]!!.jsonPrimitive.content
        val machineKey = AccountKeys.machineKeyFromSecret(seed)
        val link = RelayStandIn.computerLink()
        val pub = B64.decUrl(link.substringAfter("key=").substringBefore('&'))
        assertEquals(200, post("$base/v1/auth/response", """{"publicKey":"${B64.enc(pub)}","response":"${B64.enc(Crypto.sealBoxBundle(byteArrayOf(0) + machineKey, pub))}"}""", token).first)
        val machine = Json.parseToJsonElement(get("$base/v1/machines", token)).jsonObject["machines"]!!.jsonArray[0].jsonObject
        val cipher = AccountKeys(machineKey).cipherFor(machine["dataEncryptionKey"]!!.jsonPrimitive.content)!!
        val mid = machine["id"]!!.jsonPrimitive.content

        val opts = IO.Options.builder().setPath("/v1/updates").setTransports(arrayOf("websocket"))
            .setAuth(mapOf("token" to token, "clientType" to "user-scoped")).build()
        val socket = IO.socket(URI.create(base), opts)
        val connected = CountDownLatch(1)
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.connect()
        assertTrue(connected.await(10, TimeUnit.SECONDS))
        val req = buildJsonObject { put("v", 2); put("k", "req"); put("m", "fs.mkdir"); put("c", "c1"); put("t", System.currentTimeMillis())
            put("p", buildJsonObject { put("path", "notes") }) }
        val answered = CountDownLatch(1)
        var answer: Any? = null
        socket.emit("rpc-call", arrayOf(JSONObject(buildJsonObject { put("method", "$mid:fs.mkdir")
            put("params", buildJsonObject { put("v", 2); put("sealed", cipher.encrypt(req)) }) }.toString())), Ack { answer = it[0]; answered.countDown() })
        assertTrue(answered.await(5, TimeUnit.SECONDS))
        val opened = cipher.decrypt((answer as JSONObject).getString("result"))!!.jsonObject
        assertEquals("c1", opened["c"]!!.jsonPrimitive.content)
        assertEquals("true", opened["r"]!!.jsonObject["ok"]!!.jsonPrimitive.content)

        val session = Json.parseToJsonElement(get("$base/v1/sessions", token)).jsonObject["sessions"]!!.jsonArray[0].jsonObject
        val sid = session["id"]!!.jsonPrimitive.content
        val sc = AccountKeys(machineKey).cipherFor(session["dataEncryptionKey"]!!.jsonPrimitive.content)!!
        val msg = buildJsonObject { put("role", "user"); put("content", buildJsonObject { put("type", "text"); put("text", "hello there") }) }
        assertEquals(200, post("$base/v1/zenmerex/sessions/$sid/pending", """{"localId":"l1","content":{"t":"encrypted","c":"${sc.encrypt(msg)}"},"requestedAction":"send_now"}""", token).first)
        val rows = Json.parseToJsonElement(get("$base/v1/sessions/$sid/messages?limit=150", token)).jsonObject["messages"]!!.jsonArray
        assertEquals(2, rows.size)
        val reply = rows.map { sc.decrypt(it.jsonObject["content"]!!.jsonObject["c"]!!.jsonPrimitive.content)!!.jsonObject }.first { it["role"]!!.jsonPrimitive.content == "agent" }
        assertTrue(reply.toString(), reply.toString().contains("hello there"))
        socket.close()
    }

    @Test fun qrPairingHandsTheNewDeviceASealedToken() {
        val base = RelayStandIn.start()
        val a = signIn(base, ByteArray(32) { 5 })
        val secret = "qr-secret"
        val pair = Json.parseToJsonElement(post("$base/v1/auth/pairing/start", """{"secretHash":"${B64.encUrl(Crypto.sha256(secret.encodeToByteArray()))}"}""", a).second).jsonObject
        val pairId = pair["pairId"]!!.jsonPrimitive.content
        val boxSecret = Crypto.randomBytes(32)
        val pub = B64.enc(Crypto.boxPublicKey(boxSecret))
        assertEquals(200, post("$base/v2/auth/account/request", """{"publicKey":"$pub"}""").first)
        assertEquals(200, post("$base/v1/auth/pairing/request", """{"pairId":"$pairId","secret":"$secret","publicKey":"$pub","deviceLabel":"tablet"}""").first)
        assertEquals(401, post("$base/v1/auth/pairing/request", """{"pairId":"$pairId","secret":"$secret","publicKey":"other","deviceLabel":"x"}""").first)
        assertTrue(get("$base/v1/auth/pairing/status?pairId=$pairId", a).contains("requested"))
        assertEquals(200, post("$base/v1/auth/account/response", """{"publicKey":"$pub","response":"AAAA"}""", a).first)
        val done = Json.parseToJsonElement(post("$base/v2/auth/account/request", """{"publicKey":"$pub"}""").second).jsonObject
        val token = Crypto.openBoxBundle(B64.dec(done["tokenEncrypted"]!!.jsonPrimitive.content), boxSecret)!!.decodeToString()
        assertTrue(get("$base/v1/zenmerex/devices", token).contains("tablet"))
    }

    @Test fun peopleChatBetweenTwoAccounts() {
        val base = RelayStandIn.start()
        val a = signIn(base, ByteArray(32) { 1 })
        val b = signIn(base, ByteArray(32) { 2 })
        val card = Json.parseToJsonElement(get("$base/v1/zenmerex/people/card", a)).jsonObject["link"]!!.jsonPrimitive.content
        val asked = post("$base/v1/zenmerex/people/friends/card", """{"card":"$card"}""", b)
        assertEquals(asked.second, 200, asked.first)
        val aId = Json.parseToJsonElement(asked.second).jsonObject["person"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val bId = Json.parseToJsonElement(get("$base/v1/account/profile", b)).jsonObject["id"]!!.jsonPrimitive.content
        val accepted = post("$base/v1/zenmerex/people/friends", """{"personId":"$bId"}""", a)
        assertTrue(accepted.second, accepted.second.contains("\"status\":\"friend\""))
        val chat = post("$base/v1/zenmerex/people/chats", """{"personId":"$bId"}""", a)
        val sid = Json.parseToJsonElement(chat.second).jsonObject["session"]!!.jsonObject["id"]!!.jsonPrimitive.content
        assertEquals(200, post("$base/v1/sessions/$sid/messages", """{"localId":"x","content":{"t":"plain","v":{"role":"user","content":{"type":"text","text":"hi B"}}}}""", a).first)
        assertTrue(get("$base/v1/sessions/$sid/messages?limit=10", b).contains("hi B"))
        assertTrue(get("$base/v1/sessions", b).contains(aId))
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
