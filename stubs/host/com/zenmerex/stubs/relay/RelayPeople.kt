// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file
// answers the people side: profiles and photos, friends (ask, accept, cards, invite links, block), people
// chats shared between accounts (plain mode), the saved chat, groups, and the files people send (blobs).
package com.zenmerex.stubs.relay

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RelayPeople(private val relay: Relay) {
    private val store get() = relay.store

    /** Another account as [viewer] sees it; `status` is the friendship from the viewer's side. */
    fun person(p: Account, viewer: Account): JsonObject = obj(
        "id" to p.id, "username" to p.username, "firstName" to (p.firstName ?: ""), "lastName" to p.lastName,
        "status" to (viewer.relations[p.id] ?: "none"), "publicKey" to B64.encUrl(B64.dec(p.publicKey)),
        "contentPublicKey" to p.contentPublicKey, "contentPublicKeySig" to p.contentPublicKeySig,
        "avatar" to avatar(p), "photos" to p.photos.map { obj("id" to it, "url" to "${relay.baseUrl}/v1/account/photos/$it") },
        "assistantOf" to p.assistantOf,
    )

    private fun avatar(p: Account): JsonObject? = p.photos.firstOrNull()?.let { main ->
        obj("id" to main, "url" to "${relay.baseUrl}/v1/account/photos/$main",
            "photos" to p.photos.drop(1).map { obj("id" to it, "url" to "${relay.baseUrl}/v1/account/photos/$it") })
    }

    private fun byId(id: String?): Account = store.accounts.values.firstOrNull { it.id == id } ?: throw Refusal(404, "person-not-found")

    private fun member(a: Account, role: String? = null, admin: Boolean = false) = obj(
        "id" to a.id, "username" to a.username, "name" to listOfNotNull(a.firstName, a.lastName).joinToString(" "),
        "key" to B64.encUrl(B64.dec(a.publicKey)), "ck" to a.contentPublicKey, "cks" to a.contentPublicKeySig,
        "role" to role, "admin" to admin,
    )

    /** A people chat: a plain-mode session that each member's account holds. */
    private fun chat(owner: Account, kind: String, members: List<Account>, title: String? = null, uuid: String? = null): Session {
        val meta = obj(PEOPLE to obj("kind" to kind, "uuid" to uuid, "members" to members.map { member(it, admin = it == owner) }),
            "summary" to title?.let { obj("text" to it) })
        val s = Session("ses_" + randomId(9), null, meta, System.currentTimeMillis())
        s.owner = owner
        if (kind == "group") members.forEach { s.memberGenerations[it.id] = 1 }
        members.forEach { m ->
            m.sessions[s.id] = s
            relay.changed(m, null, obj("t" to "new-session", "id" to s.id))
        }
        return s
    }

    fun route(c: Call, a: Account, p: String, seg: List<String>): JsonElement? = when {
        p == "/v1/account/profile" && c.method == "POST" -> {
            a.firstName = c.body.text("firstName")?.trim()
            a.lastName = c.body.text("lastName")?.trim()
            relay.changed(a, c.token, obj("t" to "update-account", "firstName" to a.firstName))
            obj("ok" to true)
        }
        p == "/v1/zenmerex/people/names" -> {
            // Everyone this account knows: its friends and requests, and the members of its people chats.
            val ids = a.relations.keys + a.sessions.values.flatMap { it.members() }
            val known = store.accounts.values.filter { it.id in ids && it != a }
            obj("names" to known.associate { it.id to listOfNotNull(it.firstName, it.lastName).joinToString(" ").ifBlank { it.username ?: "" } },
                "avatars" to known.mapNotNull { k -> avatar(k)?.text("url")?.let { k.id to it } }.toMap())
        }
        p == "/v1/account/username" -> {
            val name = c.body.text("username")?.trim()?.lowercase() ?: throw Refusal(400, "missing-username")
            if (store.accounts.values.any { it != a && it.username == name }) throw Refusal(409, "username-taken")
            a.username = name
            relay.changed(a, c.token, obj("t" to "update-account", "username" to name))
            obj("ok" to true)
        }
        seg.getOrNull(2) == "photos" -> photos(c, a, seg.drop(3))
        p == "/v1/zenmerex/people/friends" && c.method == "POST" -> {
            val other = byId(c.body.text("personId"))
            befriend(a, other)
            obj("person" to person(other, a))
        }
        p == "/v1/zenmerex/people/friends" -> obj("friends" to store.accounts.values
            .filter { a.relations[it.id] == "friend" || a.relations[it.id] == "pending" || a.relations[it.id] == "requested" }
            .map { person(it, a) })
        seg.size == 5 && p.startsWith("/v1/zenmerex/people/friends/") && seg[4] != "card" -> {
            val other = byId(seg[4])
            a.relations.remove(other.id)
            other.relations.remove(a.id)
            relay.changed(other, null, obj("t" to "update-account", "friends" to true))
            obj("ok" to true)
        }
        p == "/v1/zenmerex/people/card" -> obj("link" to card(a, null))
        p == "/v1/zenmerex/people/invite" -> obj("link" to card(a, randomId(9).also { a.friendInvites += it }))
        p == "/v1/zenmerex/people/friends/card" -> {
            val link = c.body.text("card") ?: throw Refusal(400, "missing-card")
            val payload = kotlinx.serialization.json.Json.parseToJsonElement(B64.decUrl(link.substringAfter('#')).decodeToString())
            val key = payload.text("key")
            val other = store.accounts.values.firstOrNull { B64.encUrl(B64.dec(it.publicKey)) == key } ?: throw Refusal(404, "person-not-found")
            if (other == a) obj("mine" to true) else {
                // A card with the holder's invite makes both friends at once; a plain card asks.
                if (payload.text("invite")?.let { it in other.friendInvites } == true) {
                    a.relations[other.id] = "friend"; other.relations[a.id] = "friend"
                    relay.changed(other, null, obj("t" to "update-account", "friends" to true))
                } else befriend(a, other)
                obj("person" to person(other, a))
            }
        }
        p == "/v1/zenmerex/people/block" -> {
            val other = byId(c.body.text("personId"))
            if (c.body.flag("block") == true) a.blocked += other.id else a.blocked -= other.id
            obj("ok" to true)
        }
        p == "/v1/zenmerex/people/chats" -> {
            val other = byId(c.body.text("personId"))
            if (a.id in other.blocked) throw Refusal(403, "forbidden")
            val s = a.sessions.values.firstOrNull { s ->
                s.metadata.at(PEOPLE).text("kind") == "chat" && s.members() == setOf(a.id, other.id)
            } ?: chat(a, "chat", listOf(a, other))
            obj("session" to relay.protocol.sessionRow(s, a))
        }
        p == "/v1/zenmerex/people/saved" -> {
            val s = a.sessions.values.firstOrNull { it.metadata.at(PEOPLE).text("kind") == SAVED } ?: chat(a, SAVED, listOf(a))
            obj("session" to relay.protocol.sessionRow(s, a))
        }
        p == "/v1/zenmerex/groups" -> {
            // One group per uuid; members who block the maker, or are unknown, are left out with a reason.
            val uuid = c.body.text("uuid") ?: randomId()
            val existing = a.sessions.values.firstOrNull { it.metadata.at(PEOPLE).text("uuid") == uuid }
            val teams = c.body.list("connecting").mapNotNull { relay.computer.teamBot(a, (it as? JsonPrimitive)?.content) }
            val (ok, left) = joinable(a, c.body.list("memberIds") + teams.map { json(it) })
            val s = existing ?: chat(a, "group", listOf(a) + ok, c.body.text("title"), uuid)
            obj("session" to relay.protocol.sessionRow(s, a), "left" to left, "pending" to obj())
        }
        seg.getOrNull(2) == "groups" && seg.getOrNull(4) == "members" && seg.getOrNull(5) == "add" -> {
            val s = store.session(a, seg[3])
            val (ok, left) = joinable(a, c.body.list("memberIds"))
            ok.forEach { group(c, a, s, listOf("members", it.id)) }
            obj("left" to left, "pending" to obj())
        }
        seg.size == 5 && seg[2] == "people" && seg[4] == "owner-claim" -> ownerClaim(c, a, byId(seg[3]))
        seg.getOrNull(2) == "groups" && seg.size >= 5 -> group(c, a, store.session(a, seg[3]), seg.drop(4))
        seg.getOrNull(2) == "blobs" -> blobs(c, a, seg.getOrNull(3))
        else -> null
    }

    private fun joinable(a: Account, ids: List<JsonElement>): Pair<List<Account>, JsonObject> {
        val left = mutableMapOf<String, String>()
        val ok = ids.mapNotNull { (it as? JsonPrimitive)?.content }.mapNotNull { id ->
            val other = store.accounts.values.firstOrNull { it.id == id }
            when {
                other == null -> { left[id] = "unknown"; null }
                a.id in other.blocked -> { left[id] = "blocked"; null }
                else -> other
            }
        }
        return ok to JsonObject(left.mapValues { json(it.value) })
    }

    /**
     * An assistant's bot names its owner: the claim is the bot's word that [bot] belongs to the key it names; the
     * named owner confirms it, and the bot then shows as that account's assistant.
     */
    private fun ownerClaim(c: Call, a: Account, bot: Account): JsonElement {
        val owner = bot.claimedBy ?: return obj("claim" to null, "ownerKey" to null)
        val claim = "${bot.id} is an assistant of ${B64.encUrl(B64.dec(owner.publicKey))}"
        if (c.method == "GET") return obj("claim" to claim, "ownerKey" to B64.encUrl(B64.dec(owner.publicKey)))
        if (owner != a || c.body.text("claim") != claim || c.body.flag("confirm") != true) throw Refusal(403, "forbidden")
        bot.assistantOf = a.id
        return obj("ok" to true)
    }

    /** The relay account of an assistant's bot: made once per assistant key by its owner's computer. */
    fun bot(owner: Account, key: String, name: String?): JsonObject {
        val bot = store.accounts.values.firstOrNull { it.botKey == key && it.claimedBy == owner }
            ?: Account(B64.enc(Crypto.randomBytes(32))).also {
                it.botKey = key
                it.claimedBy = owner
                store.accounts[it.publicKey] = it
            }
        name?.let { bot.firstName = it }
        return person(bot, owner)
    }

    /** Asking someone who already asked you makes you friends; else you wait for them. */
    private fun befriend(a: Account, other: Account) {
        if (a.id in other.blocked) throw Refusal(403, "forbidden")
        if (a.relations[other.id] == "pending") {
            a.relations[other.id] = "friend"; other.relations[a.id] = "friend"
        } else if (a.relations[other.id] != "friend") {
            a.relations[other.id] = "requested"; other.relations[a.id] = "pending"
        }
        relay.changed(other, null, obj("t" to "update-account", "friends" to true))
    }

    private fun card(a: Account, invite: String?): String {
        val payload = obj("" to 1, "key" to B64.encUrl(B64.dec(a.publicKey)),
            "name" to (listOfNotNull(a.firstName, a.lastName).joinToString(" ").ifBlank { a.username ?: a.id }),
            "user" to a.username, "homes" to listOf(obj("relay" to relay.baseUrl)), "invite" to invite)
        return "zenmerex://friend?v=1#" + B64.encUrl(JsonObject(payload.filterValues { it != kotlinx.serialization.json.JsonNull })
            .toString().encodeToByteArray())
    }

    private fun photos(c: Call, a: Account, rest: List<String>): JsonElement {
        when {
            rest.isEmpty() -> {
                val id = "ph_" + randomId(6)
                a.photoBytes[id] = B64.dec(c.body.text("image") ?: throw Refusal(400, "missing-image"))
                if (c.body.flag("main") == true) a.photos.add(0, id) else a.photos += id
            }
            rest == listOf("main") -> a.photos.removeFirstOrNull()
            rest.getOrNull(1) == "main" -> if (a.photos.remove(rest[0])) a.photos.add(0, rest[0]) else throw Refusal(404, "photo-not-found")
            c.method == "DELETE" -> if (!a.photos.remove(rest[0])) throw Refusal(404, "photo-not-found")
        }
        relay.changed(a, c.token, obj("t" to "update-account", "avatar" to avatar(a)))
        return obj("ok" to true, "avatar" to avatar(a))
    }

    /** Group settings live in the chat's metadata; members' accounts hold the one session. */
    private fun group(c: Call, a: Account, s: Session, rest: List<String>): JsonElement {
        val meta = s.metadata.at(PEOPLE) as? JsonObject ?: throw Refusal(404, "not-a-group")
        val members = meta.list("members").toMutableList()
        fun admin(id: String?) = members.any { it.text("id") == id && it.flag("admin") == true }
        fun save(m: List<JsonElement>, extra: Map<String, JsonElement> = emptyMap()) {
            s.metadata = JsonObject((s.metadata as JsonObject) + (PEOPLE to JsonObject(meta + ("members" to JsonArray(m)) + extra)) )
            s.metadataVersion++
            store.accounts.values.filter { it.sessions[s.id] === s }.forEach { relay.changed(it, c.token, obj("t" to "update-session", "id" to s.id)) }
        }
        return when (rest.first()) {
            "title" -> {
                s.metadata = JsonObject((s.metadata as JsonObject) + ("summary" to obj("text" to c.body.text("title"))))
                save(members); obj("ok" to true)
            }
            "admins" -> {
                if (!admin(a.id)) throw Refusal(403, "forbidden")
                save(members.map { m -> if (m.text("id") == c.body.text("memberId")) JsonObject(m as JsonObject + ("admin" to json(c.body.flag("admin") == true))) else m })
                obj("ok" to true)
            }
            "members" if rest.getOrNull(2) == "generation" -> obj("generation" to (s.memberGenerations[rest[1]] ?: 0))
            "card" -> {
                save(members.map { m -> if (m.text("id") != a.id) m else JsonObject((m as JsonObject) +
                    mapOf("key" to json(c.body.text("key")), "ck" to json(c.body.text("ck")), "cks" to json(c.body.text("cks")))) })
                obj("ok" to true)
            }
            "members" -> {
                val id = rest.getOrNull(1) ?: c.body.text("memberId") ?: throw Refusal(400, "missing-memberId")
                val other = byId(id)
                val adding = c.method != "DELETE" && c.body.text("action") != "leave" && c.body.text("action") != "remove"
                if (other != a && !admin(a.id)) throw Refusal(403, "forbidden")
                val present = members.any { it.text("id") == id }
                if (adding && !present) { other.sessions[s.id] = s; members += member(other) }
                if (!adding && present) { other.sessions.remove(s.id); members.removeAll { it.text("id") == id } }
                if (adding != present) s.memberGenerations[id] = (s.memberGenerations[id] ?: 0) + 1
                save(members, mapOf("kind" to json("group")))
                obj("ok" to true)
            }
            "leave" -> { a.sessions.remove(s.id); save(members.filter { it.text("id") != a.id }); obj("ok" to true) }
            "history" -> { save(members, mapOf("historyHidden" to json(c.body.flag("hidden") == true))); obj("hidden" to (c.body.flag("hidden") == true)) }
            "photo" -> {
                save(members, if (c.method == "DELETE") emptyMap() else mapOf("photo" to (c.body ?: obj())))
                obj("ok" to true)
            }
            "everyone" -> obj("allowed" to c.body.list("memberIds").mapNotNull { (it as? JsonPrimitive)?.content }.filter { admin(it) })
            else -> throw Refusal(404, "not-found")
        }
    }

    /** Sealed files of people chats: stored as sent, read back by any member of the chat. */
    private fun blobs(c: Call, a: Account, id: String?): JsonElement? {
        if (id == "upload") return upload(c, a)
        if (id == null) {
            val sid = c.body.text("sessionId") ?: throw Refusal(400, "missing-sessionId")
            val blob = Blob("blob_" + randomId(), place(a, sid), B64.dec(c.body.text("data") ?: throw Refusal(400, "missing-data")))
            store.blobs[blob.id] = blob
            return obj("blob" to blob.id, "size" to blob.bytes.size)
        }
        val blob = store.blobs[id]?.takeIf { a.sessions.containsKey(it.sessionId) || it.sessionId.startsWith(a.id + "/") } ?: throw Refusal(404, "blob-not-found")
        if (c.method == "DELETE") { store.blobs.remove(id); return obj("ok" to true) }
        throw RawAnswer(blob.bytes)
    }

    /**
     * A sealed file sent in pieces to `/blobs/upload/{slot}?sessionId=&size=`: each piece at the offset the
     * stand-in holds (else 409 with that offset); the last one gives the blob id. GET answers the offset.
     */
    private fun upload(c: Call, a: Account): JsonElement {
        val slot = c.path.substringAfter("/blobs/upload/")
        val key = a.id + "/" + slot
        val part = store.uploads.getOrPut(key) { java.io.ByteArrayOutputStream() }
        if (c.method == "GET") return obj("offset" to part.size())
        val offset = c.headers("Upload-Offset")?.toLongOrNull() ?: 0L
        if (offset != part.size().toLong()) throw Refusal(409, "offset-mismatch", obj("offset" to part.size()))
        part.write(c.raw)
        val size = c.query["size"]?.toLongOrNull() ?: Long.MAX_VALUE
        if (part.size() < size) return obj("offset" to part.size())
        val sid = c.query["sessionId"] ?: throw Refusal(400, "missing-sessionId")
        val blob = Blob("blob_" + randomId(), place(a, sid), part.toByteArray())
        store.blobs[blob.id] = blob
        store.uploads.remove(key)
        return obj("offset" to blob.bytes.size, "id" to blob.id)
    }

    /** Where a blob is kept: one of the account's chats, or its own place such as the notes' files ("account-notes"). */
    private fun place(a: Account, sid: String): String =
        if (sid.startsWith("account-")) a.id + "/" + sid else sid.also { store.session(a, it) }

    companion object {
        const val PEOPLE = "homeagentPeopleV1"
        const val SAVED = "saved"

        fun Session.members(): Set<String> = metadata.at(PEOPLE).list("members").mapNotNull { it.text("id") }.toSet()
    }
}

/** A file a person sent, sealed by the sender; the stand-in never opens it. */
class Blob(val id: String, val sessionId: String, val bytes: ByteArray)

/** An answer that is bytes, not JSON. */
class RawAnswer(val bytes: ByteArray, val type: String = "application/octet-stream") : Exception()
