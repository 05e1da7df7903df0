// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file
// answers the endpoints and socket events HappierClient lists in notes/relay-protocol.md: sessions,
// pending and scheduled queues, machines, account settings and profile, single-key KV, and `rpc-call`.
package com.zenmerex.stubs.relay

import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A machine row: the user's computer as the relay knows it. */
class Machine(val id: String, var metadata: JsonElement, val dataEncryptionKey: String?) {
    var metadataVersion = 1L
    var daemonState: JsonElement = JsonNull
    var activeAt = System.currentTimeMillis()
    fun toJson(online: Boolean): JsonObject = obj(
        "id" to id, "active" to online, "activeAt" to activeAt, "metadata" to metadata,
        "metadataVersion" to metadataVersion, "daemonState" to daemonState,
        "dataEncryptionKey" to dataEncryptionKey, "revokedAt" to null,
    )
}

class RelayRest(private val relay: Relay) {
    private val store get() = relay.store

    fun sessionRow(s: Session, viewer: Account? = null): JsonObject = obj(
        "id" to s.id, "seq" to (s.nextSeq - 1), "active" to s.active, "activeAt" to s.updatedAt,
        "createdAt" to s.createdAt, "updatedAt" to s.updatedAt, "archivedAt" to s.archivedAt, "thinking" to false,
        "latestTurnStatus" to s.latestTurnStatus,
        "metadata" to s.metadata, "metadataVersion" to s.metadataVersion,
        "agentState" to s.agentState, "agentStateVersion" to s.agentStateVersion,
        "dataEncryptionKey" to s.dataEncryptionKey, "encryptionMode" to if (s.dataEncryptionKey == null) "plain" else "e2ee",
        "pendingCount" to s.pending.count { it.text("status") == "queued" }, "pendingVersion" to s.pendingVersion,
        "pendingPermissionRequestCount" to 0, "lastViewedSessionSeq" to s.lastViewedSeq,
        "accessLevel" to if (s.owner == null || s.owner == viewer) "owner" else "member",
        "peerReadCursors" to s.readCursors.filterKeys { it != viewer?.id },
    )

    /** Routes not in RelayHttp's own list; null for a path nobody serves (404). */
    fun route(c: Call, p: String): JsonElement? {
        val seg = p.split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val who = store.byToken(c.token) ?: return if (p.startsWith("/v1/")) throw Refusal(401, "unauthorized") else null
        val (a, _) = who
        return synchronized(store) {
            when {
                p == "/v1/sessions" -> sessionList(c, a)
                seg.size == 3 && seg[1] == "sessions" && c.method == "DELETE" -> {
                    val s = store.session(a, seg[2])
                    a.sessions.remove(s.id)
                    relay.changed(a, c.token, obj("t" to "delete-session", "sid" to s.id))
                    obj("ok" to true)
                }
                seg.size == 3 && seg[1] == "sessions" -> obj("session" to sessionRow(store.session(a, seg[2]), a))
                seg.size == 4 && seg[1] == "sessions" -> sessionAction(c, a, store.session(a, seg[2]), seg[3])
                seg.size == 5 && seg[1] == "sessions" && seg[3] == "messages" ->
                    store.session(a, seg[2]).messages.firstOrNull { it.id == seg[4] }?.let { obj("message" to it.toJson()) }
                        ?: throw Refusal(404, "message-not-found")
                seg.size >= 5 && seg[1] == "zenmerex" && seg[2] == "sessions" && seg[4] in setOf("pending", "scheduled") ->
                    queue(c, a, store.session(a, seg[3]), seg.drop(4))
                seg.size == 5 && seg[1] == "zenmerex" && seg[2] == "sessions" && seg[4] == "fork" -> fork(c, a, store.session(a, seg[3]))
                seg.size >= 5 && seg[1] == "zenmerex" && seg[2] == "sessions" && seg[4] == "trash" ->
                    trash(store.session(a, seg[3]), seg.getOrNull(5))
                p == "/v1/zenmerex/premium" -> obj("premium" to obj("premium" to a.premium, "forever" to (a.premium && a.premiumUntil == null),
                    "until" to a.premiumUntil), "admin" to a.admin, "badges" to obj())
                seg.getOrNull(2) == "admin" -> admin(c, a, seg.drop(3))
                seg.getOrNull(2) == "tables" -> relay.tables.route(c, a, seg)
                p == "/v1/zenmerex/invites" -> invites(c, a)
                seg.getOrNull(2) == "mcp" -> mcp(c, a, seg.getOrNull(3))
                p == "/v1/zenmerex/usage" -> obj("records" to store.records(a, "usage").values.toList(), "errors" to obj())
                p == "/v1/zenmerex/achievements" -> {
                    // The published shelf: each earned line signed by the relay, so others can trust it.
                    val shelf = store.records(a, "achievements")
                    shelf.clear()
                    c.body.list("earned").forEach { e ->
                        val id = e.text("id") ?: return@forEach
                        val at = e.num("at") ?: System.currentTimeMillis()
                        shelf[id] = obj("id" to id, "at" to at, "grant" to relay.grantToken(a, "achievement:$id", "earned", at))
                    }
                    obj("ok" to true, "count" to shelf.size)
                }
                p == "/v1/zenmerex/achievements/told" -> obj("ok" to true)
                seg.size == 4 && p.startsWith("/v1/zenmerex/achievements/") -> store.accounts.values.firstOrNull { it.id == seg[3] }
                    ?.let { other -> obj("entries" to store.records(other, "achievements").values.toList(), "visible" to true) }
                    ?: throw Refusal(404, "person-not-found")
                p == "/v1/account" && c.method == "DELETE" -> {
                    store.accounts.remove(a.publicKey)
                    a.devices.forEach { d -> store.revoke(a, d.id); relay.sockets.drop(d.token) }
                    obj("ok" to true)
                }
                p == "/v1/machines" -> obj("machines" to a.machines.values.map { it.toJson(relay.computer.online(a, it)) })
                seg.size == 3 && seg[1] == "machines" && c.method == "DELETE" -> {
                    val m = machine(a, seg[2])
                    a.machines.remove(m.id)
                    relay.computer.unlink(a, m)
                    relay.changed(a, c.token, obj("t" to "update-machine", "machineId" to m.id))
                    obj("removed" to true)
                }
                seg.size == 3 && seg[1] == "machines" -> obj("machine" to machine(a, seg[2]).let { it.toJson(relay.computer.online(a, it)) })
                seg.size == 4 && seg[1] == "machines" && seg[3] == "metadata" -> machine(a, seg[2]).let { m ->
                    versioned(c, m.metadataVersion, m.metadata) { v, value -> m.metadata = value; m.metadataVersion = v }
                        .also { relay.changed(a, c.token, obj("t" to "update-machine", "machineId" to m.id)) }
                }
                p == "/v1/account/settings" -> settings(c, a)
                p == "/v1/account/profile" && c.method == "GET" -> {
                    // The connected agent accounts: each service's profiles with a credential held, and their revisions.
                    val held = a.records.filterKeys { it.startsWith("connect:") }.map { (k, m) -> k.removePrefix("connect:") to m }
                    JsonObject(relay.people.person(a, a) + ("premium" to obj("premium" to a.premium, "admin" to a.admin)) +
                        ("connectedServicesV2" to json(held.map { (sid, m) -> obj("serviceId" to sid, "profiles" to m.keys.map { obj("profileId" to it) }) })) +
                        ("connectedServiceCredentialRevisionsV1" to json(held.flatMap { (sid, m) ->
                            m.map { (pid, r) -> obj("serviceId" to sid, "profileId" to pid, "credentialRevision" to r.num("revision")?.toString()) } })))
                }
                p == "/v1/zenmerex/device" -> {
                    store.records(a, "deviceTags")[c.token ?: ""] = obj("deviceId" to c.need("deviceId"))
                    obj("ok" to true)
                }
                p == "/v1/zenmerex/push/test" -> {
                    // No push service here: the nonce comes back over the socket only.
                    relay.sockets.send(a, "ephemeral", obj("type" to "push-test", "nonce" to c.need("nonce")))
                    obj("ok" to true, "pushed" to false)
                }
                seg.getOrNull(1) == "automations" -> automations(c, a, seg.drop(2))
                seg.getOrNull(1) == "connect" -> connect(c, a, seg.drop(2))
                seg.size == 3 && seg[1] == "kv" -> a.kv[seg[2]]?.let { (v, ver) -> obj("key" to seg[2], "value" to v, "version" to ver) }
                    ?: throw Refusal(404, "not-found")
                else -> relay.people.route(c, a, p, seg)
            }
        }
    }

    private fun Call.need(key: String): String = body.text(key) ?: throw Refusal(400, "missing-$key")

    /** A copy of [s] on the same machine and key, holding its rows up to `upToSeq`. */
    private fun fork(c: Call, a: Account, s: Session): JsonElement {
        val upTo = c.body.num("upToSeq") ?: Long.MAX_VALUE
        val copy = Session("ses_" + randomId(9), null, s.metadata, System.currentTimeMillis())
        copy.dataEncryptionKey = s.dataEncryptionKey
        copy.machineId = s.machineId
        s.messages.filter { it.seq <= upTo }.forEach { m ->
            copy.messages += Message("msg_" + randomId(), copy.nextSeq++, m.localId, m.current, m.createdAt)
        }
        a.sessions[copy.id] = copy
        relay.computer.forked(a, s, copy)
        relay.changed(a, c.token, obj("t" to "new-session", "id" to copy.id))
        return obj("session" to sessionRow(copy))
    }

    /** The chat's trash: the batches message changes put away (`trash`), and the rows of one. */
    private fun trash(s: Session, batch: String?): JsonElement {
        if (batch == null) return obj("batches" to s.trash.map { (id, rows) ->
            obj("batch" to id, "count" to rows.size, "at" to (rows.maxOfOrNull { it.updatedAt } ?: 0L))
        })
        val rows = s.trash[batch] ?: throw Refusal(404, "batch-not-found")
        return obj("messages" to rows.map { it.toJson() })
    }

    /** Admin pages: only an account test code made admin gets past the check. */
    private fun admin(c: Call, a: Account, rest: List<String>): JsonElement {
        if (!a.admin) throw Refusal(403, "forbidden")
        val badges = store.records(a, "badgeCategories")
        fun target() = store.accounts.values.firstOrNull { it.id == c.body.text("accountId") } ?: throw Refusal(404, "account-not-found")
        return when (rest.joinToString("/")) {
            "premium/accounts" -> obj("accounts" to store.accounts.values.map {
                obj("id" to it.id, "firstName" to it.firstName, "createdAt" to it.createdAt,
                    "premium" to obj("premium" to it.premium, "until" to it.premiumUntil, "forever" to (it.premium && it.premiumUntil == null)))
            })
            "premium/grant" -> target().let { t ->
                t.premium = true
                t.premiumUntil = c.body.num("until")
                obj("ok" to true)
            }
            "premium/revoke" -> target().let { t -> t.premium = false; t.premiumUntil = null; obj("ok" to true) }
            "premium/seen" -> obj("ok" to true)
            "badges" -> if (c.method == "GET") obj("categories" to badges.values.toList()) else {
                val cat = obj("id" to "cat_" + randomId(6), "label" to c.body.text("label"), "color" to c.body.text("color"), "count" to 0)
                badges[cat.text("id")!!] = cat
                obj("category" to cat)
            }
            else -> {
                val id = rest.getOrNull(1) ?: throw Refusal(404, "not-found")
                val cat = badges[id] ?: throw Refusal(404, "category-not-found")
                if (c.method == "DELETE") { badges.remove(id); obj("ok" to true) } else {
                    val changed = JsonObject(cat + listOfNotNull(c.body.text("label")?.let { "label" to json(it) },
                        c.body.text("color")?.let { "color" to json(it) }))
                    badges[id] = changed
                    obj("category" to changed)
                }
            }
        }
    }

    /** This account's invites, each good for one sign-up within a week. */
    private fun invites(c: Call, a: Account): JsonElement {
        if (c.method == "GET") return obj("invites" to store.invites.values.filter { it.by == a }.map { i ->
            val status = when {
                i.usedAt != null -> "used"
                i.expiresAt < System.currentTimeMillis() -> "expired"
                else -> "waiting"
            }
            obj("hint" to i.code.take(3) + "…", "note" to i.note, "createdAt" to i.createdAt, "expiresAt" to i.expiresAt,
                "usedAt" to i.usedAt, "status" to status)
        })
        val invite = store.issueInvite(a, c.body.text("note"))
        return obj("code" to invite.code, "expiresAt" to invite.expiresAt)
    }

    /** MCP servers the account keeps for its computers. */
    private fun mcp(c: Call, a: Account, id: String?): JsonElement {
        val servers = store.records(a, "mcp")
        if (id == null) {
            if (c.method == "GET") return obj("servers" to servers.values.toList())
            val body = c.body as? JsonObject ?: throw Refusal(400, "bad-body")
            val server = JsonObject(body + mapOf("id" to json("mcp_" + randomId(6)), "enabled" to json(true)))
            servers[server.text("id")!!] = server
            relay.changed(a, c.token, obj("t" to "update-account", "mcp" to true))
            return obj("server" to server)
        }
        val server = servers[id] ?: throw Refusal(404, "server-not-found")
        if (c.method == "DELETE") servers.remove(id)
        else servers[id] = JsonObject(server + ("enabled" to json(c.body.flag("enabled") == true)))
        relay.changed(a, c.token, obj("t" to "update-account", "mcp" to true))
        return obj("ok" to true)
    }

    /**
     * Connected agent accounts: sealed credentials per service profile, rotation groups with a generation
     * (409 on a stale one), and a device sign-in for Codex that a visit to its verification page approves
     * (a sign-in service is not rebuilt: the page is the stand-in's own).
     */
    private fun connect(c: Call, a: Account, rest: List<String>): JsonElement {
        if (rest.getOrNull(0) == "codex" && rest.getOrNull(1) == "device") {
            val devices = store.records(a, "codexDevices")
            if (rest.getOrNull(2) == "start") {
                val id = "tx_" + randomId(6)
                val code = randomId(4).uppercase()
                devices[id] = obj("publicKey" to c.need("publicKey"), "userCode" to code)
                store.deviceCodes[code] = a to id
                return obj("transactionId" to id, "userCode" to code, "intervalMs" to 1000,
                    "verificationUrl" to "${relay.baseUrl}/connect/codex/device?code=$code")
            }
            val d = devices[c.need("transactionId")] ?: throw Refusal(404, "transaction-not-found")
            if (d.flag("approved") != true) return obj("status" to "pending")
            val record = obj("oauth" to obj("accessToken" to randomId(24), "refreshToken" to randomId(24),
                "accountId" to a.id, "providerEmail" to "${a.username ?: a.id}@codex.standin"), "createdAt" to System.currentTimeMillis())
            return obj("status" to "success", "bundle" to relay.sealToUrl(record.toString().encodeToByteArray(), d.text("publicKey")!!))
        }
        val service = rest.getOrNull(0) ?: throw Refusal(404, "not-found")
        val held = store.records(a, "connect:$service")
        if (rest.getOrNull(1) == "profiles") {
            val pid = rest.getOrNull(2) ?: throw Refusal(404, "not-found")
            return when (rest.getOrNull(3)) {
                "usage" -> store.records(a, "usage")["$service:$pid"] ?: throw Refusal(404, "no-usage")
                else -> if (c.method == "DELETE") {
                    if (held.remove(pid) == null) throw Refusal(404, "not-found")
                    obj("ok" to true)
                } else {
                    val have = held[pid]?.num("revision") ?: 0L
                    c.body.num("expectedRevision")?.let { if (it != have) throw Refusal(409, "revision-mismatch") }
                    held[pid] = JsonObject((c.body as? JsonObject ?: obj()) + ("revision" to json(have + 1)))
                    relay.changed(a, c.token, obj("t" to "update-account", "connectedServices" to true))
                    obj("ok" to true, "revision" to (have + 1))
                }
            }
        }
        val groups = store.records(a, "groups:$service")
        val gid = rest.getOrNull(2)
        if (gid == null) {
            val body = c.body as? JsonObject ?: throw Refusal(400, "bad-body")
            val g = JsonObject(body + ("generation" to json(1)))
            groups[g.text("groupId") ?: throw Refusal(400, "missing-groupId")] = g
            return g
        }
        // A group never made reads as none (the app counts it as auto-switch off).
        if (c.method == "GET") return groups[gid] ?: JsonNull
        val g = groups[gid] ?: throw Refusal(404, "group-not-found")
        if (c.body.num("expectedGeneration")?.let { it != g.num("generation") } == true) throw Refusal(409, "generation-mismatch")
        val body = JsonObject((c.body as? JsonObject ?: obj()) - "expectedGeneration")
        val members = g.list("members").toMutableList()
        val pid = rest.getOrNull(4) ?: body.text("profileId")
        val changed = when (rest.getOrNull(3)) {
            "members" -> {
                val i = members.indexOfFirst { it.text("profileId") == pid }
                if (i < 0) members += JsonObject(body + ("profileId" to json(pid))) else members[i] = JsonObject((members[i] as JsonObject) + body)
                JsonObject(g + ("members" to JsonArray(members)))
            }
            else -> JsonObject(g + body)
        }
        groups[gid] = JsonObject(changed + ("generation" to json((g.num("generation") ?: 0L) + 1)))
        return groups[gid]!!
    }

    /** Automations the account keeps: create, change (enable or disable among them), run (a run row, carried out by the computer), delete. */
    private fun automations(c: Call, a: Account, rest: List<String>): JsonElement {
        val all = store.records(a, "automations")
        val id = rest.firstOrNull() ?: return if (c.method != "POST") obj("automations" to all.values.toList()) else {
            val now = System.currentTimeMillis()
            val made = JsonObject((c.body as? JsonObject).orEmpty() + obj("id" to "au_" + randomId(6), "createdAt" to now, "updatedAt" to now))
            all[made.text("id")!!] = made
            obj("ok" to true, "automation" to made)
        }
        val one = all[id] ?: throw Refusal(404, "automation-not-found")
        val runs = store.records(a, "automationRuns:$id")
        return when {
            c.method == "DELETE" -> { all.remove(id); obj("ok" to true) }
            rest.getOrNull(1) == "runs" -> obj("runs" to runs.values.toList().asReversed())
            rest.getOrNull(1) == "run" -> {
                val queued = obj("id" to "run_" + randomId(6), "status" to "queued", "scheduledAt" to System.currentTimeMillis())
                // The computer the automation names carries the run out at once; with it away, the run waits queued.
                val run = relay.computer.runAutomation(a, one, queued) ?: queued
                runs[run.text("id")!!] = run
                obj("run" to run, "runId" to run.text("id"))
            }
            else -> {
                all[id] = JsonObject(one + (c.body as? JsonObject).orEmpty() + ("updatedAt" to json(System.currentTimeMillis())))
                obj("ok" to true, "automation" to all[id])
            }
        }
    }

    private fun machine(a: Account, id: String): Machine = a.machines[id] ?: throw Refusal(404, "machine-not-found")

    private fun sessionList(c: Call, a: Account): JsonElement {
        if (c.query["archived"] == "1") {
            val rows = a.sessions.values.filter { it.archivedAt != null }.sortedByDescending { it.archivedAt }
            val from = c.query["cursor"]?.toIntOrNull() ?: 0
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            val page = rows.drop(from).take(limit)
            return obj("sessions" to page.map { sessionRow(it, a) },
                "nextCursor" to if (from + page.size < rows.size) (from + page.size).toString() else null)
        }
        return obj("sessions" to a.sessions.values.filter { it.archivedAt == null }.map { sessionRow(it, a) })
    }

    private fun sessionAction(c: Call, a: Account, s: Session, action: String): JsonElement = when (action) {
        "metadata" -> versioned(c, s.metadataVersion, s.metadata) { v, value -> s.metadata = value; s.metadataVersion = v }
            .also { relay.changed(a, c.token, obj("t" to "update-session", "id" to s.id)) }
        "archive" -> {
            s.archivedAt = if (c.body.flag("archived") == true) System.currentTimeMillis() else null
            relay.changed(a, c.token, obj("t" to "update-session", "id" to s.id))
            obj("session" to sessionRow(s))
        }
        "read" -> {
            s.lastViewedSeq = c.body.num("seq")
            s.lastViewedSeq?.let { s.readCursors[a.id] = it }
            store.accounts.values.filter { it !== a && it.sessions[s.id] === s }.forEach { relay.changed(it, null, obj("t" to "update-session", "id" to s.id)) }
            obj("ok" to true)
        }
        else -> throw Refusal(404, "not-found")
    }

    /** Compare-and-set on a versioned value: HTTP 200 both ways, as the client reads it. */
    private fun versioned(c: Call, version: Long, current: JsonElement, set: (Long, JsonElement) -> Unit): JsonElement {
        if (c.body.num("expectedVersion") != version) {
            return obj("result" to "version-mismatch", "version" to version, "metadata" to current)
        }
        set(version + 1, c.body.at("metadata") ?: JsonNull)
        return obj("result" to "success", "version" to version + 1)
    }

    private fun settings(c: Call, a: Account): JsonElement {
        if (c.method == "GET") return obj("settings" to a.settings, "settingsVersion" to a.settingsVersion)
        if (c.body.num("expectedVersion") != a.settingsVersion) {
            return obj("success" to false, "error" to "version-mismatch", "currentVersion" to a.settingsVersion,
                "currentSettings" to a.settings)
        }
        a.settings = c.body.text("settings")
        a.settingsVersion++
        relay.changed(a, c.token, obj("t" to "update-account", "settings" to obj("version" to a.settingsVersion)))
        return obj("success" to true, "version" to a.settingsVersion)
    }

    /** The pending queue and scheduled messages of one session; every answer is the whole list. */
    private fun queue(c: Call, a: Account, s: Session, rest: List<String>): JsonElement {
        val scheduled = rest[0] == "scheduled"
        val items = if (scheduled) s.scheduled else s.pending
        val localId = rest.getOrNull(1)
        val i = localId?.let { l -> items.indexOfFirst { it.text("localId") == l } } ?: -1
        val now = System.currentTimeMillis()
        fun fresh(body: JsonObject) = JsonObject(body + mapOf("status" to json(if (scheduled) "scheduled" else "queued"),
            "createdAt" to json(now), "discarded" to json(false)))
        var take: String? = null
        when {
            c.method == "GET" -> Unit
            localId == null -> {
                val body = c.body as? JsonObject ?: throw Refusal(400, "bad-body")
                val l = body.text("localId") ?: throw Refusal(400, "missing-localId")
                if (items.none { it.text("localId") == l }) { items += fresh(body); take = l }
            }
            localId == "order" && !scheduled -> {
                val order = c.body.list("localIds").mapNotNull { (it as? JsonPrimitive)?.content }
                items.sortBy { order.indexOf(it.text("localId")).let { n -> if (n < 0) Int.MAX_VALUE else n } }
            }
            i < 0 -> throw Refusal(404, "not-found")
            c.method == "DELETE" -> items.removeAt(i)
            c.method == "PUT" -> items[i] = fresh(c.body as? JsonObject ?: throw Refusal(400, "bad-body"))
            rest.getOrNull(2) == "dismiss" -> items[i] = JsonObject(items[i] + ("discarded" to json(true)))
            rest.getOrNull(2) == "action" -> {
                items[i] = JsonObject(items[i] + mapOf("requestedAction" to json(c.body.text("requestedAction")), "status" to json("queued")))
                take = localId
            }
            rest.getOrNull(2) == "send" && scheduled -> {
                val item = items.removeAt(i)
                s.pending += JsonObject(mapOf("localId" to json(localId), "content" to (item["content"] ?: JsonNull),
                    "requestedAction" to json("send_now"), "status" to json("queued"), "createdAt" to json(now),
                    "discarded" to json(false)))
                take = localId
            }
            else -> throw Refusal(404, "not-found")
        }
        items.indices.forEach { n -> items[n] = JsonObject(items[n] + ("position" to json(n))) }
        if (c.method != "GET") {
            s.pendingVersion++
            relay.changed(a, c.token, obj("t" to if (scheduled) "scheduled-changed" else "pending-changed", "sid" to s.id))
        }
        if (take != null && (!scheduled || rest.getOrNull(2) == "send")) relay.computer.onPending(a, s, take)
        return obj("items" to items.toList())
    }

    /**
     * Socket events other than `ping`. `rpc-call` goes to the target's daemon: the computer stand-in when the
     * target is one of its machines or sessions, else `Target not connected`.
     */
    fun event(conn: Connection, event: String, payload: JsonElement): JsonElement? = when (event) {
        "rpc-call" -> {
            val method = payload.text("method") ?: throw Refusal(400, "missing-method")
            val target = method.substringBefore(':')
            relay.computer.call(conn.account, target, method.substringAfter(':'), payload.at("params") ?: JsonNull)
                ?: obj("ok" to false, "error" to "Target not connected")
        }
        else -> obj("ok" to false, "error" to "unknown-event", "event" to JsonPrimitive(event))
    }
}
