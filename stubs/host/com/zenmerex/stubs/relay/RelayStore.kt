// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file
// holds what clients send, in memory, per account; sealed blobs stay sealed, it only stores them.
package com.zenmerex.stubs.relay

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** A refusal: the HTTP status and the `{error}` word the client reads as errorCode. */
class Refusal(val status: Int, val error: String, val extra: JsonObject? = null) : Exception(error)

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to json(x) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun JsonElement?.at(key: String): JsonElement? = (this as? JsonObject)?.get(key)
internal fun JsonElement?.text(key: String): String? = (at(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
internal fun JsonElement?.num(key: String): Long? = (at(key) as? JsonPrimitive)?.longOrNull
internal fun JsonElement?.flag(key: String): Boolean? = (at(key) as? JsonPrimitive)?.booleanOrNull
internal fun JsonElement?.list(key: String): List<JsonElement> = (at(key) as? JsonArray).orEmpty()

internal val random = SecureRandom()
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
internal fun randomId(bytes: Int = 12): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

/** One device (token) of an account. */
class Device(val id: String, val token: String, val label: String?, val via: String, val linkedAt: Long) {
    var revokedAt: Long? = null
}

class Message(val id: String, val seq: Long, val localId: String?, val content: JsonElement, val createdAt: Long) {
    var updatedAt: Long = createdAt
    var current: JsonElement = content
    fun toJson(): JsonObject = obj(
        "id" to id, "seq" to seq, "localId" to localId, "content" to current,
        "createdAt" to createdAt, "updatedAt" to updatedAt,
    )
}

class Session(val id: String, val tag: String?, var metadata: JsonElement, val createdAt: Long) {
    var metadataVersion = 1L
    var agentState: JsonElement = JsonNull
    var agentStateVersion = 0L
    var dataEncryptionKey: String? = null
    var machineId: String? = null
    /** The account that made it; a people chat is held by every member's account. */
    var owner: Account? = null
    var active = true
    var updatedAt = createdAt
    val messages = mutableListOf<Message>()
    var nextSeq = 1L
    var archivedAt: Long? = null
    /** How the agent's last turn ended, as the computer reports it ("failed" puts the chat under the inbox's failures). */
    var latestTurnStatus: String? = null
    var lastViewedSeq: Long? = null
    /** People chats: how far each member has read (account id → seq); the others see them as peerReadCursors. */
    val readCursors = mutableMapOf<String, Long>()
    val pending = mutableListOf<JsonObject>()
    val scheduled = mutableListOf<JsonObject>()
    var pendingVersion = 0L
    /** Batches of rows a message change put in the chat's trash. */
    val trash = linkedMapOf<String, List<Message>>()
    /** Group chats: how many times each member joined or left. */
    val memberGenerations = mutableMapOf<String, Int>()
}

/** A one-time sign-up code; [by] is the account that made it (null: the stand-in's own start). */
class Invite(val code: String, val by: Account?, val note: String?) {
    val createdAt = System.currentTimeMillis()
    val expiresAt = createdAt + 7 * 24 * 3600_000L
    var usedAt: Long? = null
}

/** Everything one account's clients have sent. */
class Account(val publicKey: String) {
    val id: String = "acc_" + randomId(9)
    val createdAt = System.currentTimeMillis()
    val devices = mutableListOf<Device>()
    val kv = sortedMapOf<String, Pair<String, Long>>()
    val inbox = mutableListOf<JsonObject>()
    var inboxImported = false
    val sessions = linkedMapOf<String, Session>()
    val changes = mutableListOf<JsonObject>()
    val tables = linkedMapOf<String, JsonObject>()
    val records = mutableMapOf<String, MutableMap<String, JsonObject>>()
    val machines = linkedMapOf<String, Machine>()
    var contentPublicKey: String? = null
    var contentPublicKeySig: String? = null
    var settings: String? = null
    var settingsVersion = 0L
    var firstName: String? = null
    var lastName: String? = null
    var username: String? = null
    /** Other accounts by id: friend, requested (asked by this one), pending (asked this one). */
    val relations = mutableMapOf<String, String>()
    val blocked = mutableSetOf<String>()
    val friendInvites = mutableSetOf<String>()
    /** Photo ids, the main one first, and their bytes. */
    val photos = mutableListOf<String>()
    val photoBytes = mutableMapOf<String, ByteArray>()
    /** An assistant's bot: its assistant key, the account whose computer made it, and the owner who confirmed it. */
    var botKey: String? = null
    var claimedBy: Account? = null
    var assistantOf: String? = null

    /** Premium, admin and owned grants as the code reads them; only test code changes them. */
    var premium = false
        internal set
    var premiumUntil: Long? = null
        internal set
    var admin = false
        internal set
    val ownedGrants = mutableListOf<JsonObject>()
    var updateSeq = 0L
}

/** A device waiting for its account key: app link (`/v1/auth/request`) or QR (`/v2/auth/account/request`). */
class LinkRequest(val publicKey: String, val supportsV2: Boolean, val claimSecretHash: String?) {
    var account: Account? = null
    var response: String? = null
    var token: String? = null
    var claimed = false
}

class Pairing(val id: String, val account: Account, val secretHash: String, val expiresAt: Long) {
    var requestedPublicKey: String? = null
    var requestedDeviceLabel: String? = null
    var confirmCode: String? = null
    var consumed = false
}

class RelayStore {
    val accounts = linkedMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Pair<Account, Device>>()
    val linkRequests = mutableMapOf<String, LinkRequest>()
    val pairings = mutableMapOf<String, Pairing>()
    val invites = mutableMapOf<String, Invite>()
    val reports = mutableListOf<JsonObject>()
    val blobs = mutableMapOf<String, Blob>()
    /** Piece uploads under way: account id + slot to the bytes so far. */
    val uploads = mutableMapOf<String, java.io.ByteArrayOutputStream>()
    /** Codex device sign-ins waiting for their verification page: user code to account and transaction. */
    val deviceCodes = mutableMapOf<String, Pair<Account, String>>()

    @Synchronized
    /** Codes read as the sign-up field shows them (XXXX-XXXX, capitals): the field upper-cases what is typed. */
    fun issueInvite(by: Account?, note: String?): Invite =
        Invite(List(2) { List(4) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }.joinToString("-"), by, note)
            .also { invites[it.code] = it }

    @Synchronized
    fun signUp(publicKey: String, invite: String?): Account {
        accounts[publicKey]?.let { return it }
        if (invite != null) {
            val i = invites[invite] ?: throw Refusal(400, "invite-invalid")
            if (i.usedAt != null) throw Refusal(400, "invite-used")
            if (i.expiresAt < System.currentTimeMillis()) throw Refusal(400, "invite-expired")
            i.usedAt = System.currentTimeMillis()
        }
        return Account(publicKey).also { accounts[publicKey] = it }
    }

    @Synchronized
    fun newDevice(account: Account, label: String?, via: String): Device {
        val device = Device("dev_" + randomId(9), randomId(32), label, via, System.currentTimeMillis())
        account.devices += device
        tokens[device.token] = account to device
        return device
    }

    @Synchronized
    fun byToken(token: String?): Pair<Account, Device>? =
        tokens[token ?: return null]?.takeIf { it.second.revokedAt == null }

    @Synchronized
    fun revoke(account: Account, deviceId: String): Device? {
        val d = account.devices.firstOrNull { it.id == deviceId } ?: return null
        if (d.revokedAt == null) d.revokedAt = System.currentTimeMillis()
        return d
    }

    /** `/v1/kv` list: the rows under [prefix], at most [limit]. */
    @Synchronized
    fun kvList(a: Account, prefix: String, limit: Int): JsonObject = obj(
        "items" to a.kv.entries.filter { it.key.startsWith(prefix) }.take(limit)
            .map { (k, v) -> obj("key" to k, "value" to v.first, "version" to v.second) },
    )

    /**
     * `/v1/kv` write: each mutation names the version it read (-1 or 0 for a new key). All or nothing: a
     * stale one refuses the whole batch with 409 and the rows as they stand.
     */
    @Synchronized
    fun kvMutate(a: Account, mutations: List<JsonElement>): JsonObject {
        val errors = mutations.mapNotNull { m ->
            val key = m.text("key") ?: throw Refusal(400, "invalid-key")
            val have = a.kv[key]?.second ?: 0L
            val want = m.num("version") ?: 0L
            if (have == want.coerceAtLeast(0L)) null
            else obj("key" to key, "value" to a.kv[key]?.first, "version" to (a.kv[key]?.second ?: -1L))
        }
        if (errors.isNotEmpty()) throw Refusal(409, "version-mismatch", obj("errors" to errors))
        val results = mutations.map { m ->
            val key = m.text("key")!!
            val version = (a.kv[key]?.second ?: 0L) + 1
            val value = m.text("value")
            if (value == null) a.kv.remove(key) else a.kv[key] = value to version
            obj("key" to key, "version" to version)
        }
        return obj("results" to results)
    }

    /** Inbox page, newest first; the cursor is the key of the last item handed out. */
    @Synchronized
    fun inboxPage(a: Account, before: String?, limit: Int): JsonObject {
        val newest = a.inbox.sortedByDescending { it.num("at") ?: 0L }
        val from = before?.let { c -> newest.indexOfFirst { it.text("key") == c } + 1 } ?: 0
        val page = newest.drop(from).take(limit)
        val more = from + page.size < newest.size
        return obj("items" to page, "nextCursor" to if (more) page.lastOrNull()?.text("key") else null)
    }

    /** A stored item as the feed reads it: `resolved` becomes `outcome` and `resolvedAt`. */
    private fun inboxRow(o: JsonObject, now: Long): JsonObject {
        val resolved = o.at("resolved")
        return JsonObject(o - "resolved" - "read" + listOfNotNull(
            resolved?.text("outcome")?.let { "outcome" to json(it) },
            resolved?.let { "resolvedAt" to json(it.num("at") ?: now) },
            if (o.flag("read") == true) "readAt" to json(now) else null,
        ))
    }

    /** Adds items by key; an `importOnce` batch is taken only the first time an account sends one. */
    @Synchronized
    fun inboxAdd(a: Account, items: List<JsonElement>, importOnce: Boolean): JsonObject {
        if (importOnce && a.inboxImported) return obj("items" to emptyList<Any>(), "skipped" to true)
        if (importOnce) a.inboxImported = true
        val now = System.currentTimeMillis()
        val added = items.mapNotNull { (it as? JsonObject)?.takeIf { o -> o.text("key") != null }?.let { o -> inboxRow(o, now) } }
        a.inbox.removeAll { old -> added.any { it.text("key") == old.text("key") } }
        a.inbox += added
        return obj("items" to added, "skipped" to false)
    }

    /** Each change names an item's key: `read`, `resolved {outcome}`, `snoozedUntil`. */
    @Synchronized
    fun inboxChange(a: Account, changes: List<JsonElement>): JsonObject {
        val now = System.currentTimeMillis()
        val touched = changes.mapNotNull { c ->
            val i = a.inbox.indexOfFirst { it.text("key") == c.text("key") }
            if (i < 0) return@mapNotNull null
            val row = inboxRow(c as JsonObject, now) - "key"
            JsonObject(a.inbox[i] + row).also { a.inbox[i] = it }
        }
        return obj("items" to touched)
    }

    @Synchronized
    fun session(a: Account, sid: String): Session = a.sessions[sid] ?: throw Refusal(404, "session-not-found")

    /** Appends a sealed message; a repeated localId gives back the row it made the first time. */
    @Synchronized
    fun addMessage(a: Account, sid: String, content: JsonElement, localId: String?): Message {
        val s = session(a, sid)
        localId?.let { l -> s.messages.firstOrNull { it.localId == l }?.let { return it } }
        val now = System.currentTimeMillis()
        return Message("msg_" + randomId(), s.nextSeq++, localId, content, now).also {
            s.messages += it
            s.updatedAt = now
        }
    }

    /** `/v1/sessions/{sid}/messages`: newest first, [limit] rows with seq below [beforeSeq] or above [afterSeq]. */
    @Synchronized
    fun messages(a: Account, sid: String, limit: Int, beforeSeq: Long?, afterSeq: Long?): JsonObject {
        val s = session(a, sid)
        val rows = s.messages.filter { m ->
            (beforeSeq == null || m.seq < beforeSeq) && (afterSeq == null || m.seq > afterSeq)
        }
        val page = if (afterSeq != null) rows.take(limit).asReversed() else rows.takeLast(limit).asReversed()
        return obj("messages" to page.map { it.toJson() }, "hasMore" to (rows.size > page.size))
    }

    /**
     * `/v1/zenmerex/sessions/{sid}/message-changes`, by `kind`: `edited` replaces a row's sealed text; `deleted`
     * (scope everyone) removes the rows named by `ids` or `range`; `trashed` moves them into a trash batch,
     * `restored` brings a batch back, `purged` drops it. Every change is kept with a cursor for
     * `/v1/zenmerex/message-changes`.
     */
    @Synchronized
    fun messageChange(a: Account, sid: String, body: JsonElement, by: String): JsonObject {
        val s = session(a, sid)
        val now = System.currentTimeMillis()
        val kind = body.text("kind") ?: "deleted"
        if (kind == "edited") {
            val m = s.messages.firstOrNull { it.id == body.text("id") } ?: throw Refusal(404, "message-not-found")
            // A plain chat's row stays plain: its edit comes as the record's JSON text.
            m.current = if (m.content.text("t") == "plain") obj("t" to "plain", "v" to Json.parseToJsonElement(body.text("ciphertext") ?: "{}"))
                else obj("t" to "encrypted", "c" to body.text("ciphertext"))
            m.updatedAt = now
            record(a, sid, m, "edited", "everyone", by, now)
            return obj("message" to m.toJson() + ("rowRevision" to json(m.updatedAt)), "current" to true)
        }
        val batch = body.text("batch")
        if (kind == "restored" || kind == "purged") {
            val rows = s.trash.remove(batch ?: "") ?: throw Refusal(404, "batch-not-found")
            if (kind == "restored") { s.messages += rows; s.messages.sortBy { it.seq } }
            return obj("changes" to rows.map { record(a, sid, it, kind, "everyone", by, now) })
        }
        val ids = body.list("ids").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
        val range = body.at("range")?.let { (it.num("fromSeq") ?: 0L)..(it.num("toSeq") ?: -1L) }
        val hit = s.messages.filter { m -> m.id in ids || (range != null && m.seq in range) }
        val scope = body.text("scope") ?: "everyone"
        if (kind == "trashed") s.trash[batch ?: ("batch_" + randomId(6))] = hit
        if (kind == "trashed" || scope == "everyone") s.messages.removeAll(hit.toSet())
        return obj("changes" to hit.map { record(a, sid, it, kind, scope, by, now) })
    }

    private fun record(a: Account, sid: String, m: Message, kind: String, scope: String, by: String, at: Long): JsonObject =
        obj("cursor" to (a.changes.size + 1L), "sessionId" to sid, "messageId" to m.id, "localId" to m.localId,
            "seq" to m.seq, "kind" to kind, "scope" to scope, "by" to by, "at" to at).also { a.changes += it }

    @Synchronized
    fun changePage(a: Account, after: Long, limit: Int): JsonObject {
        val rows = a.changes.filter { (it.num("cursor") ?: 0) > after }
        val page = rows.take(limit)
        return obj("changes" to page, "hasMore" to (rows.size > page.size),
            "cursor" to (page.lastOrNull()?.num("cursor") ?: after))
    }

    /**
     * `/v2/auth/account/request` and `/v1/auth/request`: registers a device key, or, once an account
     * holder answered it, gives the answer.
     */
    @Synchronized
    fun linkRequest(publicKey: String, supportsV2: Boolean, claimSecretHash: String?): LinkRequest =
        linkRequests.getOrPut(publicKey) { LinkRequest(publicKey, supportsV2, claimSecretHash) }

    /** Opens a pairing window for two minutes. */
    @Synchronized
    fun startPairing(a: Account, secretHash: String): Pairing =
        Pairing("pair_" + randomId(), a, secretHash, System.currentTimeMillis() + 120_000).also { pairings[it.id] = it }

    @Synchronized
    fun openPairing(pairId: String?): Pairing? =
        pairings[pairId]?.takeIf { !it.consumed && it.expiresAt > System.currentTimeMillis() }

    /** Records under a name (tables, machines, sessions' extras): the plain rows the client writes and reads. */
    @Synchronized
    fun records(a: Account, kind: String): MutableMap<String, JsonObject> = a.records.getOrPut(kind) { linkedMapOf() }
}
