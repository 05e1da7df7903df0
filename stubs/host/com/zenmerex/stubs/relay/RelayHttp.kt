// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file
// answers the relay's HTTP endpoints that the app calls, from what RelayStore holds.
package com.zenmerex.stubs.relay

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import java.net.URLDecoder
import java.time.Instant
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One HTTP call as the routes see it. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonElement?,
    val raw: ByteArray,
    val headers: (String) -> String?,
    val token: String?,
)

class RelayHttp(private val relay: Relay) : HttpServlet() {
    private val store get() = relay.store

    /**
     * Overriding service handles every HTTP method in one place, unlike HttpServlet's own service,
     * which dispatches to doGet, doPost and the other handlers and answers a method the servlet
     * does not implement with 405. Here every method and path goes to route instead. Any exception
     * other than RawAnswer or Refusal becomes a 400 JSON body.
     */
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        val raw = req.inputStream.readBytes()
        // The query string is split by hand, so a pair without '=' is dropped and a repeated name
        // keeps its last value. HttpServletRequest.getParameter returns the first value of a
        // repeated name.
        val query = (req.queryString ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val type = req.contentType ?: ""
        val body = if (raw.isNotEmpty() && (type.isEmpty() || "json" in type)) {
            runCatching { Json.parseToJsonElement(raw.decodeToString()) }.getOrNull()
        } else null
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val call = Call(req.method, req.requestURI, query, body, raw, req::getHeader, token)
        val (status, answer) = try {
            200 to route(call)
        } catch (raw: RawAnswer) {
            resp.status = 200
            resp.contentType = raw.type
            resp.outputStream.write(raw.bytes)
            return
        } catch (r: Refusal) {
            r.status to JsonObject(mapOf("error" to json(r.error)) + (r.extra ?: emptyMap()))
        } catch (t: Throwable) {
            400 to obj("error" to "bad-request", "message" to t.toString())
        }
        resp.status = status
        resp.contentType = "application/json"
        resp.outputStream.write(answer.toString().encodeToByteArray())
    }

    /** The account and device whose token the call carries; 401 without one. */
    private fun signedIn(c: Call): Pair<Account, Device> = store.byToken(c.token) ?: throw Refusal(401, "unauthorized")

    private fun Call.need(key: String): String = body.text(key) ?: throw Refusal(400, "missing-$key")

    private fun route(c: Call): JsonElement {
        val p = c.path.trimEnd('/')
        val seg = p.split('/').drop(1)
        return when {
            p == "/v1/features" -> obj("features" to obj("sharing" to obj("contentKeys" to obj("enabled" to true))))
            p == "/v1/auth" -> signIn(c)
            p == "/v1/auth/request" -> linkRequest(c, v2 = false)
            p == "/v1/auth/request/status" -> linkStatus(c)
            p == "/v1/auth/request/claim" -> linkClaim(c)
            p == "/v1/auth/response" || p == "/v1/auth/account/response" -> linkAnswer(c)
            p == "/v2/auth/account/request" -> linkRequest(c, v2 = true)
            p == "/v1/auth/pairing/start" -> pairingStart(c)
            p == "/v1/auth/pairing/status" -> pairingStatus(c)
            p == "/v1/auth/pairing/consume" -> pairingConsume(c)
            p == "/v1/auth/pairing/request" -> pairingRequest(c)
            p == "/v1/zenmerex/devices" -> devices(signedIn(c).first)
            p == "/v1/zenmerex/devices/revoke" -> signedIn(c).let { (a, _) ->
                val gone = store.revoke(a, c.need("deviceId")) ?: throw Refusal(404, "device-not-found")
                relay.sockets.drop(gone.token)
                relay.changed(a, c.token, obj("t" to "update-account", "devices" to true))
                obj("success" to true)
            }
            p == "/v1/kv" -> kv(c)
            p == "/v1/zenmerex/inbox" -> inbox(c)
            p == "/v1/zenmerex/inbox/state" -> signedIn(c).first.let { a ->
                store.inboxChange(a, c.body.list("changes")).also { relay.changed(a, c.token, obj("t" to "inbox")) }
            }
            p == "/v1/zenmerex/grants" -> signedIn(c).first.let { a -> obj("items" to synchronized(store) { a.ownedGrants.toList() }) }
            p == "/v1/zenmerex/grants/keys" -> signedIn(c).let { obj("keys" to listOf(relay.grantKey())) }
            p == "/v1/zenmerex/message-changes" -> store.changePage(
                signedIn(c).first, c.query["after"]?.toLongOrNull() ?: 0, c.query["limit"]?.toIntOrNull() ?: 200,
            )
            seg.size == 5 && p.startsWith("/v1/zenmerex/sessions/") && seg[4] == "message-changes" ->
                signedIn(c).let { (a, d) ->
                    store.messageChange(a, seg[3], c.body ?: obj(), d.id).also {
                        relay.changed(a, c.token, obj("t" to "message-changes", "sid" to seg[3]))
                    }
                }
            seg.size == 4 && p.startsWith("/v1/sessions/") && seg[3] == "messages" -> sessionMessages(c, seg[2])
            p.startsWith("/reports/v1/reports") -> report(c, p.removePrefix("/reports/v1/reports"))
            // Profile photos are public pictures, fetched by image loaders without a token.
            c.method == "GET" && seg.size == 4 && p.startsWith("/v1/account/photos/") -> synchronized(store) {
                val bytes = store.accounts.values.firstNotNullOfOrNull { it.photoBytes[seg[3]] } ?: throw Refusal(404, "photo-not-found")
                throw RawAnswer(bytes, "image/jpeg")
            }
            seg.size == 4 && p.startsWith("/b/session/") && seg[3] == "transcript" -> signedIn(c).let { (a, _) ->
                // The whole transcript as NDJSON: one wire row per line, as stored.
                val rows = synchronized(store) { store.session(a, seg[2]).messages.map { it.toJson().toString() } }
                throw RawAnswer(rows.joinToString("\n").encodeToByteArray(), "application/x-ndjson")
            }
            p == "/connect/codex/device" -> synchronized(store) {
                // The sign-in page a person opens: visiting it approves the device code.
                val (account, tx) = store.deviceCodes.remove(c.query["code"]) ?: throw Refusal(404, "code-not-found")
                val devices = store.records(account, "codexDevices")
                devices[tx] = JsonObject(devices[tx]!! + ("approved" to json(true)))
                obj("approved" to true)
            }
            else -> relay.protocol.route(c, p) ?: throw Refusal(404, "not-found")
        }
    }

    /** Sign-in and sign-up: [challenge] signed by the account's Ed25519 key, checked against [publicKey]. */
    private fun signIn(c: Call): JsonElement {
        val publicKey = B64.dec(c.need("publicKey"))
        val challenge = B64.dec(c.need("challenge"))
        val signature = B64.dec(c.need("signature"))
        if (publicKey.size != 32 || challenge.size < 16 || !ed25519Verify(publicKey, challenge, signature)) {
            throw Refusal(401, "invalid-signature")
        }
        val account = store.signUp(B64.enc(publicKey), c.body.text("invite")?.trim())
        c.body.text("contentPublicKey")?.let { key ->
            val sig = c.body.text("contentPublicKeySig") ?: throw Refusal(400, "missing-contentPublicKeySig")
            if (!ed25519Verify(publicKey, B64.dec(key), B64.dec(sig))) throw Refusal(401, "invalid-content-key")
            synchronized(store) { account.contentPublicKey = key; account.contentPublicKeySig = sig }
        }
        val device = store.newDevice(account, c.headers("User-Agent"), "secret")
        return obj("token" to device.token)
    }

    private fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        runCatching { Crypto.ed25519Verify(publicKey, message, signature) }.getOrDefault(false)

    /** App link (`/v1/auth/request`) and QR join (`/v2/auth/account/request`): register, then poll. */
    private fun linkRequest(c: Call, v2: Boolean): JsonElement {
        val publicKey = c.need("publicKey")
        val r = store.linkRequest(publicKey, v2 || c.body.flag("supportsV2") == true, c.body.text("claimSecretHash"))
        return synchronized(store) {
            val token = r.token
            when {
                token == null -> obj("state" to "requested")
                v2 -> obj("state" to "authorized", "tokenEncrypted" to relay.sealTo(token.encodeToByteArray(), publicKey),
                    "response" to r.response)
                r.claimSecretHash == null -> obj("state" to "authorized", "token" to token, "response" to r.response)
                else -> obj("state" to "requested")
            }
        }
    }

    private fun linkStatus(c: Call): JsonElement = synchronized(store) {
        val r = store.linkRequests[c.query["publicKey"]] ?: return obj("status" to "not_found")
        obj("status" to if (r.token != null) "authorized" else "pending", "supportsV2" to r.supportsV2)
    }

    private fun linkClaim(c: Call): JsonElement = synchronized(store) {
        val r = store.linkRequests[c.need("publicKey")] ?: throw Refusal(404, "not_found")
        val hash = r.claimSecretHash ?: throw Refusal(400, "no-claim-secret")
        if (!Crypto.sha256(B64.decUrl(c.need("claimSecret"))).contentEquals(B64.decUrl(hash))) throw Refusal(401, "invalid-claim-secret")
        val token = r.token ?: return obj("state" to "requested")
        r.claimed = true
        obj("state" to "authorized", "token" to token, "response" to r.response)
    }

    /** An account holder answers a waiting device with its sealed key; the device gets its own token. */
    private fun linkAnswer(c: Call): JsonElement {
        val (account, _) = signedIn(c)
        val publicKey = c.need("publicKey")
        val response = c.need("response")
        synchronized(store) {
            val r = store.linkRequests[publicKey] ?: throw Refusal(404, "not_found")
            if (r.token != null) throw Refusal(409, "already-authorized")
            val pairing = store.pairings.values.firstOrNull { it.account == account && it.requestedPublicKey == publicKey }
            val via = if (c.path.startsWith("/v1/auth/account")) "pairing" else "link"
            r.account = account
            r.response = response
            r.token = store.newDevice(account, pairing?.requestedDeviceLabel, via).token
        }
        relay.computer.onLinkAnswered(account, publicKey, response)
        relay.changed(account, c.token, obj("t" to "update-account", "devices" to true))
        return obj("success" to true)
    }

    private fun pairingStart(c: Call): JsonElement {
        val (account, _) = signedIn(c)
        val p = store.startPairing(account, c.need("secretHash"))
        return obj("pairId" to p.id, "expiresAt" to Instant.ofEpochMilli(p.expiresAt).toString())
    }

    private fun ownPairing(c: Call, pairId: String?): Pairing {
        val (account, _) = signedIn(c)
        return store.openPairing(pairId)?.takeIf { it.account == account } ?: throw Refusal(404, "pairing-not-found")
    }

    private fun pairingStatus(c: Call): JsonElement {
        val p = ownPairing(c, c.query["pairId"])
        return synchronized(store) {
            if (p.requestedPublicKey == null) obj("state" to "waiting")
            else obj("state" to "requested", "requestedPublicKey" to p.requestedPublicKey,
                "requestedDeviceLabel" to p.requestedDeviceLabel, "confirmCode" to p.confirmCode)
        }
    }

    private fun pairingConsume(c: Call): JsonElement {
        val p = ownPairing(c, c.need("pairId"))
        synchronized(store) { p.consumed = true }
        return obj("success" to true)
    }

    /** The joining device names the pairing and proves it saw the QR's secret. */
    private fun pairingRequest(c: Call): JsonElement = synchronized(store) {
        val p = store.openPairing(c.need("pairId")) ?: throw Refusal(404, "pairing-not-found")
        val hash = B64.encUrl(Crypto.sha256(c.need("secret").encodeToByteArray()))
        if (hash != p.secretHash) throw Refusal(401, "invalid-secret")
        val publicKey = c.need("publicKey")
        if (p.requestedPublicKey != null && p.requestedPublicKey != publicKey) throw Refusal(401, "already_requested")
        if (p.requestedPublicKey == null) {
            p.requestedPublicKey = publicKey
            p.requestedDeviceLabel = c.body.text("deviceLabel")
            val n = random.nextInt(1_000_000).toString().padStart(6, '0')
            p.confirmCode = n.substring(0, 3) + " " + n.substring(3)
            store.linkRequest(publicKey, true, null)
        }
        obj("confirmCode" to p.confirmCode)
    }

    private fun devices(a: Account): JsonElement = synchronized(store) {
        obj("devices" to a.devices.map {
            obj("deviceId" to it.id, "label" to it.label, "via" to it.via, "linkedAt" to it.linkedAt, "revokedAt" to it.revokedAt)
        })
    }

    private fun kv(c: Call): JsonElement {
        val (a, _) = signedIn(c)
        if (c.method == "GET") return store.kvList(a, c.query["prefix"] ?: "", c.query["limit"]?.toIntOrNull() ?: 1000)
        val answer = store.kvMutate(a, c.body.list("mutations"))
        answer.list("results").forEach { r -> r.text("key")?.let { relay.computer.onKv(a, it) } }
        relay.changed(a, c.token, obj("t" to "kv-changed", "keys" to answer.list("results").map { it.text("key") }))
        return answer
    }

    private fun inbox(c: Call): JsonElement {
        val (a, _) = signedIn(c)
        if (c.method == "GET") return store.inboxPage(a, c.query["before"], c.query["limit"]?.toIntOrNull() ?: 50)
        return store.inboxAdd(a, c.body.list("items"), c.body.flag("importOnce") == true)
            .also { relay.changed(a, c.token, obj("t" to "inbox")) }
    }

    private fun sessionMessages(c: Call, sid: String): JsonElement {
        val (a, _) = signedIn(c)
        if (c.method == "GET") {
            return store.messages(a, sid, c.query["limit"]?.toIntOrNull() ?: 150,
                c.query["beforeSeq"]?.toLongOrNull(), c.query["afterSeq"]?.toLongOrNull())
        }
        val m = store.addMessage(a, sid, c.body.at("content") ?: obj("t" to "encrypted", "c" to c.need("message")),
            c.body.text("localId"))
        relay.messageAdded(a, sid, m, c.token)
        return obj("message" to m.toJson())
    }

    /**
     * Bug reports: a session names the files, each goes up in pieces to its upload URL (the answer and a 409
     * carry the offset the stand-in holds), then submit gives a number.
     */
    private fun report(c: Call, rest: String): JsonElement {
        val device = c.headers("X-ZenmeRex-Device")
        return synchronized(store) {
            when {
                rest == "/session" -> {
                    val id = "rep_" + randomId()
                    val files = c.body.list("artifacts")
                    store.reports += obj("reportId" to id, "device" to device, "form" to c.body.at("form"),
                        "artifacts" to files, "received" to files.map { 0 })
                    obj("reportId" to id, "uploadTargets" to files.indices.map {
                        obj("uploadUrl" to "${relay.baseUrl}/reports/v1/reports/$id/artifacts/$it")
                    })
                }
                rest == "/submit" -> {
                    val i = store.reports.indexOfFirst { it.text("reportId") == c.need("reportId") }
                    if (i < 0) throw Refusal(404, "report-not-found")
                    store.reports[i] = JsonObject(store.reports[i] + ("submitted" to json(true)))
                    obj("issueNumber" to (i + 1L), "issueUrl" to null, "reportNumber" to "#${i + 1}")
                }
                "/artifacts/" in rest -> {
                    val id = rest.removePrefix("/").substringBefore('/')
                    val n = rest.substringAfterLast('/').toInt()
                    val i = store.reports.indexOfFirst { it.text("reportId") == id }
                    if (i < 0) throw Refusal(404, "report-not-found")
                    val received = store.reports[i].list("received").map { (it as kotlinx.serialization.json.JsonPrimitive).content.toLong() }
                    val offset = (c.headers("Upload-Offset") ?: c.headers("X-Upload-Offset") ?: c.query["offset"]
                        ?: c.headers("Content-Range")?.substringAfter("bytes ")?.substringBefore('-'))?.toLongOrNull() ?: 0L
                    if (offset != received[n]) throw Refusal(409, "offset-mismatch", obj("offset" to received[n]))
                    val now = received.toMutableList().also { it[n] = offset + c.raw.size }
                    store.reports[i] = JsonObject(store.reports[i] + ("received" to json(now)))
                    obj("offset" to now[n])
                }
                else -> throw Refusal(404, "not-found")
            }
        }
    }
}
