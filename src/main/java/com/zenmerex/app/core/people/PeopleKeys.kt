/*
 * Manages people-chat identity keys. It reads and canonicalizes 32-byte keys, checks that each
 * card's content key is bound to its identity key by an Ed25519 signature, and builds a Directory
 * that maps person ids to pinned keys and keys to cards. Each signed item (messages, edits,
 * reactions, read marks, group service events, member cards, rosters, admin grants, service
 * history, assistant links) is rebuilt as a canonical line-based text and checked against the
 * signer's content key through one memoized verifier. The usual path is pins and cards from
 * settings, then directory(), then trust() or the roster and grant checks. Two size-bounded
 * caches, shared across threads, hold binding and signature results, and the with* helpers return
 * new JsonObjects.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.LruMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PeopleKeys {
    /**
     * Settings key under which pins() reads and withPins() writes pins; MY_KEY and
     * GROUP_SIGNERS_KEY below are the settings keys used by myKey() and groupOwner().
     */
    const val PINS_KEY = "homeagentPeopleKeysV1"
    const val MY_KEY = "homeagentMyKeyV1"
    const val GROUP_SIGNERS_KEY = "homeagentGroupSignersV1"

    /**
     * Pinned key for one person id: since is a timestamp supplied by the caller (0 when missing on
     * read), and via records the source, "relay" by default.
     */
    data class Pin(val key: String, val since: Long, val via: String)
    /**
     * Result of own(): key is the chosen own key or null, and alarm is true when the sources
     * disagree.
     */
    data class Own(val key: String?, val alarm: Boolean)
    /**
     * An identity key plus a content key and a signature over it; key is compared as plain text,
     * so lookups only match when both sides are normalized.
     */
    data class Card(val key: String, val contentKey: String, val contentKeySig: String) {
        /**
         * Validity is cached in boundChecked under all three strings, and bindingChecks only
         * increments on a cache miss, so it counts the verifications that actually run.
         */
        val valid: Boolean get() = memo(boundChecked, "$key|$contentKey|$contentKeySig") {
            bindingChecks++
            val identity = bytes(key)
            // The content key must decode with the standard base64 decoder to exactly 32 bytes,
            // unlike the identity key, which goes through bytes() and also accepts hex or
            // base64url.
            val content = runCatching { B64.dec(contentKey) }.getOrNull()
                ?.takeIf { it.size == 32 }
            val signature = runCatching { B64.dec(contentKeySig) }.getOrNull()
            // Ed25519 runs over the BINDING prefix followed by the raw content key; any decode
            // failure makes the card invalid instead of throwing.
            identity != null && content != null && signature != null &&
                Crypto.ed25519Verify(identity, BINDING + content, signature)
        }
        /**
         * Decodes contentKey for checked(); no length check happens here.
         */
        fun contentKeyBytes() = B64.dec(contentKey)
        /**
         * Serializes with the short field names, which card() reads along with the long ones.
         */
        fun json(): JsonObject = jsonOf("key" to key, "ck" to contentKey,
            "cks" to contentKeySig)
    }
    /**
     * cards is keyed by identity key and keyOf maps a person id to an identity key; a card can sit
     * in cards without any id pointing to it.
     */
    data class Directory(
        val cards: Map<String, Card> = emptyMap(),
        val keyOf: Map<String, String> = emptyMap()
    ) {
        /**
         * Returns a copy, or this unchanged when the card is invalid or the id is already bound to
         * a different key, so the first key recorded for an id wins. Example: with "p1"→K1 in
         * keyOf, a valid card with key K2 for "p1" is ignored, while a null id adds a card by key
         * only.
         */
        fun with(personId: String?, card: Card): Directory {
            if (!card.valid) return this
            val old = personId?.let { keyOf[it] }
            if (old != null && old != card.key) return this
            return copy(cards = cards + (card.key to card),
                keyOf = if (personId != null) keyOf + (personId to card.key) else keyOf)
        }
        companion object { val EMPTY = Directory() }
    }
    /**
     * changes() emits this when a card's key differs from the pinned one: was holds the pinned key
     * and now holds the card's key.
     */
    data class Changed(val personId: String, val was: String, val now: String)
    /**
     * Verified means the signature checked out; Unsigned means no signature, or no pin or card to
     * check it with; Bad means a signature was present but a check failed.
     */
    enum class Trust { Verified, Unsigned, Bad }
    /**
     * Parsed signature envelope: key is the signing identity key, authorId is the sender's person
     * id used for the pin lookup, and text rebuilds the canonical signed text from the row's local
     * id.
     */
    private open class Signed(
        val key: String,
        val sig: String,
        val chat: String,
        val authorId: String,
        val text: (String) -> String?
    )
    /**
     * Sentinel for a signature with required fields missing; trust() compares it by identity and
     * reports Bad.
     */
    private object Malformed : Signed("", "", "", "", { null })
    /**
     * through is compared with a row's seq in serviceAuthorDirectory; rows with a larger seq no
     * longer verify under this card.
     */
    data class HistoricalAuthor(val id: String, val card: Card, val through: Long)
    /**
     * sign() returns base64url, which is the encoding checked() decodes with decUrl.
     */
    class Signer(val key: String, private val contentSecret: ByteArray) {
        fun sign(text: String): String =
            B64.encUrl(Crypto.contentSign(contentSecret, text.encodeToByteArray()))
    }

    /**
     * First line of every lines() text; rosters, grants, history and links use their own headers
     * instead.
     */
    private const val HEAD = "zenmerex-people/1"
    /**
     * Counts Card.valid computations that missed the cache.
     */
    @Volatile internal var bindingChecks = 0
    /**
     * Prefix placed before the content key bytes when Card.valid verifies the binding.
     */
    private val BINDING = "Happy content key v1\u0000".encodeToByteArray()
    /**
     * removeEldestEntry asks the map to drop its eldest entry once more than 4,000 entries are
     * held, which bounds each cache.
     */
    private class Memo : LruMap<String, Boolean>(512) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 4_000
    }
    /**
     * boundChecked caches Card.valid by the card's fields; signatureChecked caches checked() by
     * content key, text hash and signature.
     */
    private val boundChecked = Memo()
    private val signatureChecked = Memo()

    /**
     * Canonical text form of a key: base64url of the raw bytes.
     */
    fun text(key: ByteArray) = B64.encUrl(key)
    // Accepts a 32-byte key as 64 hex digits, standard base64 or base64url.
    fun bytes(value: String?): ByteArray? {
        // Null, empty or whitespace-only input yields null.
        val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Exactly 64 hex characters take the hex path first, so a 64-character string that is also
        // valid base64url is read as hex. For example, "ab" repeated 32 times gives 32 bytes of
        // 0xAB.
        return text.takeIf { it.length == 64 && it.all { c ->
            c.isDigit() || c.lowercaseChar() in 'a'..'f'
        } }?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
            ?: runCatching { if ('+' in text || '/' in text || text.endsWith("=")) B64.dec(text)
                else B64.decUrl(text) }.getOrNull()
            ?.takeIf { it.size == 32 }
    }
    /**
     * Maps every accepted encoding of the same key to one base64url string, so hex and base64
     * forms compare equal afterwards; returns null for anything that is not 32 bytes.
     */
    fun normalize(value: String?): String? = bytes(value)?.let(::text)
    /**
     * Accepts either short (key/ck/cks) or long field names; only the identity key is normalized,
     * and validity is not checked here.
     */
    fun card(e: JsonElement?): Card? {
        val key = (e["key"]?.str ?: e["publicKey"]?.str)?.let(::normalize) ?: return null
        val content = e["ck"]?.str ?: e["contentPublicKey"]?.str ?: return null
        val contentSig = e["cks"]?.str ?: e["contentPublicKeySig"]?.str ?: return null
        return Card(key, content, contentSig)
    }
    /**
     * Sorting makes the id independent of argument order, so pairChatId(a, b) equals pairChatId(b,
     * a); the result is the first 16 bytes of a SHA-256 over a labelled, newline-joined input, in
     * base64url.
     */
    fun pairChatId(a: String, b: String): String {
        val input = listOf(a, b).sorted().joinToString("\n")
        return B64.encUrl(Crypto.sha256(("zenmerex-chat/1\n$input").encodeToByteArray())
            .copyOf(16))
    }
    /**
     * The lock covers only map reads and writes and compute runs outside it, so two threads can
     * compute the same entry and both store it.
     */
    private inline fun memo(m: Memo, key: String, compute: () -> Boolean): Boolean {
        synchronized(m) { m[key] }?.let { return it }
        val result = compute()
        synchronized(m) { m[key] = result }
        return result
    }
    /**
     * The body text and each file key are replaced by SHA-256 hashes, so line breaks in them never
     * reach the check in lines(); a file with no sha256 contributes an empty value before the
     * colon.
     */
    fun messageText(chat: String, localId: String, from: String, sentAt: Long, text: String,
        replyTo: String?, files: List<PeopleFiles.Ref>): String = lines("message", chat, localId,
        from, "sentAt:$sentAt",
        "text:${B64.encUrl(Crypto.sha256(text.encodeToByteArray()))}",
        "replyTo:${replyTo.orEmpty()}",
        "files:${files.joinToString(",") {
            "${it.sha256.orEmpty()}:${B64.encUrl(Crypto.sha256(it.key.encodeToByteArray()))}"
        }}")
    /**
     * Appends the edit time after lines() has run, outside its line-break check; editedAt is a
     * Long, so it cannot add a break.
     */
    fun editedText(chat: String, localId: String, from: String, sentAt: Long, text: String,
        replyTo: String?, files: List<PeopleFiles.Ref>, editedAt: Long): String =
        messageText(chat, localId, from, sentAt, text, replyTo, files) + "\nedited:$editedAt"
    /**
     * A null emoji signs as an empty "emoji:" line, and signed() also turns a blank emoji into
     * null.
     */
    fun reactionText(chat: String, localId: String, from: String, target: String,
        emoji: String?): String =
        lines("reaction", chat, localId, from, "target:$target", "emoji:${emoji.orEmpty()}")
    fun readText(chat: String, localId: String, from: String, upTo: String): String =
        lines("read", chat, localId, from, "upTo:$upTo")
    /**
     * Title, byName and target names are signed in plain form, so a line break in any of them
     * makes lines() throw; targets keep list order, each prefixed "a:" for assistants and "p:" for
     * people.
     */
    fun serviceText(chat: String, localId: String, from: String, kind: String, byName: String,
        targets: List<Pair<String, Boolean>>, title: String?): String {
        val body = buildList {
            add("kind:$kind")
            add("byName:$byName")
            add("title:${title.orEmpty()}")
            addAll(targets.map { (name, assistant) -> "target:${if (assistant) "a:" else "p:"}$name" })
        }
        return lines("service", chat, localId, from, *body.toTypedArray())
    }
    /**
     * Extends a service text with member and assistant id lines; the join skips lines(), so no
     * line-break check applies.
     */
    internal fun serviceTargetsText(text: String, members: List<String>,
        assistants: List<String>): String =
        (listOf(text) + members.map { "member-id:$it" } +
            assistants.map { "assistant-id:$it" }).joinToString("\n")
    data class ServiceTargets(val members: List<String>, val assistants: List<String>)
    /**
     * Returns the id lists only when targetIdsSig verifies over the service text plus those ids; a
     * missing signature, missing local id or carrier key without a card yields null. The card is
     * looked up by the carrier's key directly, with no pin check.
     */
    internal fun serviceTargets(row: RawMessage, dir: Directory): ServiceTargets? {
        val content = row.body?.get("content") ?: return null
        val data = content["data"] ?: return null
        // The return inside map leaves serviceTargets itself, so one non-string element discards
        // the whole result; a missing array counts as empty.
        val members = data["memberIds"]?.arr?.map { it.str ?: return null } ?: emptyList()
        val assistants = data["assistantIds"]?.arr?.map { it.str ?: return null }
            ?: emptyList()
        val signature = data["targetIdsSig"]?.str ?: return null
        val carrier = signedService(data) ?: return null
        val card = dir.cards[carrier.key] ?: return null
        val text = serviceTargetsText(carrier.text(row.localId ?: return null) ?: return null,
            members, assistants)
        return ServiceTargets(members, assistants).takeIf { checked(card, text, signature) }
    }
    private fun memberCardHash(value: String) =
        B64.encUrl(Crypto.sha256(value.encodeToByteArray()))

    /**
     * Username, display name and owner name are hashed, which keeps free text out of the signed
     * lines; key, card, role and link fields are signed as given and must not contain line breaks.
     */
    fun memberCardText(chat: String, localId: String, from: String, m: People.Member) =
        lines("member-card", chat, localId, from, "member:${m.id}",
            "username:${memberCardHash(m.username)}", "name:${memberCardHash(m.name)}",
            "key:${m.card?.key.orEmpty()}", "ck:${m.card?.contentKey.orEmpty()}",
            "cks:${m.card?.contentKeySig.orEmpty()}", "role:${m.role.orEmpty()}",
            "ownerName:${memberCardHash(m.ownerName.orEmpty())}",
            "linkOwner:${m.link?.owner.orEmpty()}", "linkSig:${m.link?.sig.orEmpty()}",
            "claim:${m.link?.claim.orEmpty()}")

    /**
     * Builds the shared five-line header plus extra lines; rejecting CR and LF in every field
     * stops one field from passing off text as another line, and a violation throws
     * IllegalArgumentException.
     */
    private fun lines(kind: String, chat: String, localId: String, from: String,
        vararg rest: String): String {
        val all = listOf(HEAD, "kind:$kind", "chat:$chat", "localId:$localId", "from:$from") + rest
        require(all.none { it.contains('\n') || it.contains('\r') }) { "a signed field with a line break" }
        return all.joinToString("\n")
    }
    /**
     * An explicit chat id in metadata wins. Otherwise only a two-member chat gets a derived pair
     * id, with each key taken from the directory pin before the member's own key; a member with
     * neither gives null.
     */
    fun chatIdOf(metadata: JsonObject?, dir: Directory): String? {
        metadata["homeagentPeopleV1"]?.get("chat")?.str?.let { return it }
        val members = People.members(metadata)
        if (members.size != 2) return null
        val keys = members.map { dir.keyOf[it.id] ?: it.key ?: return null }
        return pairChatId(keys[0], keys[1])
    }
    /**
     * Checks run in a fixed order: no body or no signature gives Unsigned; Malformed or no local
     * id gives Bad; an unpinned author gives Unsigned; a signing key unequal to the pin gives Bad;
     * no card gives Unsigned; a chat mismatch gives Bad. Pins hold normalized keys, so a message
     * key written in hex fails the pin comparison.
     */
    fun trust(r: RawMessage, dir: Directory, chat: String?): Trust {
        val body = r.body ?: return Trust.Unsigned
        val signed = signed(body) ?: return Trust.Unsigned
        if (signed === Malformed) return Trust.Bad
        val local = r.localId ?: return Trust.Bad
        val pinned = dir.keyOf[signed.authorId] ?: return Trust.Unsigned
        if (pinned != signed.key) return Trust.Bad
        val card = dir.cards[signed.key] ?: return Trust.Unsigned
        if (chat != null && signed.chat != chat) return Trust.Bad
        // Building the text may throw from lines() on a field with a line break; that counts as
        // Bad.
        val text = runCatching { signed.text(local) }.getOrNull() ?: return Trust.Bad
        return if (checked(card, text, signed.sig)) Trust.Verified else Trust.Bad
    }
    /**
     * The cache key hashes the text so long texts stay out of the cache, and a signature that does
     * not decode as base64url fails.
     */
    private fun checked(card: Card, text: String, sig: String): Boolean {
        val key = "${card.contentKey}|${B64.encUrl(Crypto.sha256(text.encodeToByteArray()))}|$sig"
        return synchronized(signatureChecked) { signatureChecked[key] } ?: run {
            val raw = runCatching { B64.decUrl(sig) }.getOrNull()
            val result = raw != null &&
                Crypto.contentVerify(card.contentKeyBytes(), text.encodeToByteArray(), raw)
            synchronized(signatureChecked) { signatureChecked[key] = result }
            result
        }
    }
    /**
     * Three shapes are tried in order: group service events, legacy signatures in
     * meta.homeagentPeopleV1, then typed payloads in content.data. No signature returns null
     * (Unsigned); a signature with missing fields or an unknown type returns Malformed (Bad).
     */
    private fun signed(body: JsonElement): Signed? {
        val data = body["content"]?.get("data")
        if (body["content"]?.get("type")?.str == "event" &&
            data?.get("type")?.str == "zenmerex-group-service") return signedService(data)
        val meta = body["meta"]?.get("homeagentPeopleV1")
        val legacySig = meta?.get("sig")?.str
        // In the texts built below, the from line holds the signing key, while the sender id from
        // from/by is kept as authorId for the pin lookup.
        if (legacySig != null) {
            val key = meta["fromKey"]?.str ?: return Malformed
            val chat = meta["chat"]?.str ?: return Malformed
            val from = meta["from"]?.str ?: return Malformed
            val content = body["content"]?.get("text")?.str ?: return Malformed
            val sentAt = meta["sentAt"]?.long ?: return Malformed
            val replyTo = Replies.parse(body["meta"])?.localId
            val files = PeopleFiles.parse(body["meta"])
            // An edited message is verified with editSig over the edit text, not with the original
            // sig; an editedAt that is not a long is Malformed.
            return meta["editedAt"]?.let { editedAtValue ->
                val editedAt = editedAtValue.long ?: return Malformed
                val editSig = meta["editSig"]?.str ?: return Malformed
                Signed(key, editSig, chat, from) {
                    editedText(chat, it, key, sentAt, content, replyTo, files, editedAt)
                }
            } ?: Signed(key, legacySig, chat, from) {
                messageText(chat, it, key, sentAt, content, replyTo, files)
            }
        }
        // Non-legacy payloads need sig, and byKey, chat and by must then all be present.
        val d = data ?: return null
        val sig = d["sig"]?.str ?: return null
        val key = d["byKey"]?.str ?: return Malformed
        val chat = d["chat"]?.str ?: return Malformed
        val from = d["by"]?.str ?: return Malformed
        return when (d["type"]?.str) {
            "zenmerex-reaction" -> {
                val target = d["target"]?.get("localId")?.str ?: return Malformed
                Signed(key, sig, chat, from) {
                    reactionText(chat, it, key, target, d["emoji"]?.str?.takeIf { it.isNotBlank() })
                }
            }
            "zenmerex-people-read" -> {
                val upTo = d["upToLocalId"]?.str ?: return Malformed
                Signed(key, sig, chat, from) { readText(chat, it, key, upTo) }
            }
            "zenmerex-group-member-card" -> {
                // Wraps the member in a one-element roster so People.members parses it like roster
                // entries; anything other than exactly one parsed member is Malformed.
                val member = People.members(JsonObject(mapOf("homeagentPeopleV1" to
                    JsonObject(mapOf("members" to JsonArray(listOfNotNull(d["member"]))))))).singleOrNull()
                    ?: return Malformed
                Signed(key, sig, chat, from) { local ->
                    memberCardText(chat, local, key, member)
                }
            }
            else -> Malformed
        }
    }
    /**
     * Used by signed() and serviceTargets(). A target without a name makes the whole event
     * Malformed, only a literal true marks an assistant, and a missing byName signs as empty.
     */
    private fun signedService(d: JsonElement?): Signed? {
        val sig = d["sig"]?.str ?: return null
        val key = d["byKey"]?.str ?: return Malformed
        val chat = d["chat"]?.str ?: return Malformed
        val from = d["by"]?.str ?: return Malformed
        val kind = d["kind"]?.str ?: return Malformed
        val targets = d["targets"]?.arr?.map {
            (it["name"]?.str ?: return Malformed) to (it["assistant"]?.bool == true)
        } ?: emptyList()
        return Signed(key, sig, chat, from) { local ->
            serviceText(chat, local, key, kind, d["byName"]?.str.orEmpty(), targets, d["title"]?.str)
        }
    }
    /**
     * One roster entry as signed by rosterText; role is "assistant" or "person", and admin
     * defaults to false.
     */
    data class RosterMember(
        val id: String,
        val key: String?,
        val role: String,
        val lead: Boolean,
        val linkOwner: String?,
        val linkSig: String?,
        val name: String,
        val ownerName: String,
        val admin: Boolean = false
    )

    /**
     * Entries without an id are skipped. Keys that fail normalize become null, any role other than
     * "assistant" becomes "person", and the link owner and signature are kept only when both are
     * present.
     */
    fun rosterMembers(metadata: JsonObject?): List<RosterMember> =
        metadata["homeagentPeopleV1"]?.get("members")?.arr?.mapNotNull { member ->
            val id = member["id"]?.str ?: return@mapNotNull null
            val linkOwner = member["link"]?.get("owner")?.str
            val linkSig = member["link"]?.get("sig")?.str
            val verifiedLink = linkOwner != null && linkSig != null
            RosterMember(id, member["key"]?.str?.let(::normalize),
                if (member["role"]?.str == "assistant") "assistant" else "person",
                member["lead"]?.bool == true, if (verifiedLink) linkOwner else null,
                if (verifiedLink) linkSig else null, member["name"]?.str.orEmpty(),
                member["ownerName"]?.str.orEmpty(), member["admin"]?.bool == true)
        }.orEmpty()

    private fun rosterHash(value: String) =
        B64.encUrl(Crypto.sha256(value.encodeToByteArray()))

    /**
     * Members are sorted by id so their order in metadata does not change the signature; names are
     * hashed, other fields are colon-joined as given, and a line break in any field throws.
     */
    fun rosterText(chat: String, owner: String, members: List<RosterMember>): String {
        val all = listOf("zenmerex-people-roster/1", "chat:$chat", "owner:$owner") +
            members.sortedBy { it.id }.map {
                "member:${it.id}:${it.key.orEmpty()}:${it.role}:${if (it.lead) 1 else 0}:" +
                    "${if (it.admin) 1 else 0}:${it.linkOwner.orEmpty()}:${it.linkSig.orEmpty()}:" +
                    "${rosterHash(it.name)}:${rosterHash(it.ownerName)}"
            }
        require(all.none { '\n' in it || '\r' in it }) { "a signed field with a line break" }
        return all.joinToString("\n")
    }
    /**
     * Unlike lines(), this joins without any line-break check.
     */
    fun grantText(chat: String, owner: String, admin: String) =
        "zenmerex-people-admin/1\nchat:$chat\nowner:$owner\nadmin:$admin"

    /**
     * Returns the owner of the first grant that names key as admin, whose owner is a pinned key
     * with a card, and whose signature over grantText verifies with that card; grants failing any
     * check are skipped.
     */
    fun grantOwner(metadata: JsonObject?, dir: Directory, key: String): String? {
        val people = metadata["homeagentPeopleV1"] ?: return null
        val chat = people["chat"]?.str ?: return null
        return people["grants"]?.arr.orEmpty().firstNotNullOfOrNull { grant ->
            if (grant["admin"]?.str != key) return@firstNotNullOfOrNull null
            val owner = grant["owner"]?.str ?: return@firstNotNullOfOrNull null
            val sig = grant["sig"]?.str ?: return@firstNotNullOfOrNull null
            val card = dir.cards[owner]
            owner.takeIf { dir.keyOf.values.contains(owner) && card != null &&
                checked(card, grantText(chat, owner, key), sig) }
        }
    }

    /**
     * If a verified grant makes the roster signer an admin, the granting owner is returned;
     * otherwise the signer counts as owner only when no grant names it as admin. Example: signer S
     * with one grant whose signature fails gives null, not S.
     */
    fun rosterOwner(metadata: JsonObject?, dir: Directory): String? {
        val signer = rosterSigner(metadata) ?: return null
        val directlyAdministered = metadata["homeagentPeopleV1"]?.get("grants")
            ?.arr.orEmpty().any { it["admin"]?.str == signer }
        return grantOwner(metadata, dir, signer)
            ?: signer.takeIf { !directlyAdministered }
    }

    /**
     * Lists the owners of grants naming the roster signer, without verifying them.
     */
    fun grantOwners(metadata: JsonObject?): List<String> {
        val signer = rosterSigner(metadata) ?: return emptyList()
        return metadata["homeagentPeopleV1"]?.get("grants")?.arr
            .orEmpty()
            .filter { it["admin"]?.str == signer }
            .mapNotNull { it["owner"]?.str }
    }

    /**
     * Valid only when the signer is the owner or an admin granted by it, some roster member's
     * pinned key equals the signer, rosterText builds, and the signature verifies with the
     * signer's card.
     */
    fun rosterValid(
        metadata: JsonObject?,
        base: Directory,
        owner: String? = null
    ): Boolean {
        val people = metadata["homeagentPeopleV1"] ?: return false
        val by = people["roster"]?.get("by")?.str ?: return false
        val sig = people["roster"]?.get("sig")?.str ?: return false
        val chat = people["chat"]?.str ?: return false
        // A caller-supplied owner skips the rosterOwner derivation.
        val owner = owner ?: rosterOwner(metadata, base) ?: return false
        if (by != owner && !(grantOwner(metadata, base, by) == owner)) return false
        val members = rosterMembers(metadata)
        if (members.none { base.keyOf[it.id] == by }) return false
        return checked(base.cards[by] ?: return false,
            runCatching { rosterText(chat, by, members) }.getOrNull() ?: return false, sig)
    }

    fun rosterSigner(metadata: JsonObject?) =
        metadata["homeagentPeopleV1"]?.get("roster")?.get("by")?.str

    /**
     * Header, chat and signer key, then one colon-joined line per author; no line-break check is
     * applied.
     */
    private fun historyText(chat: String, signer: String, authors: List<HistoricalAuthor>) =
        (listOf("zenmerex-group-service-history/1", chat, signer) + authors.map {
            listOf(it.id, it.card.key, it.card.contentKey, it.card.contentKeySig, it.through)
                .joinToString(":")
        }).joinToString("\n")

    /**
     * A malformed entry, invalid card or negative through empties the whole result because the
     * returns inside map leave the function; a missing signer card or failing signature does the
     * same.
     */
    fun serviceHistory(metadata: JsonObject?, directory: Directory): List<HistoricalAuthor> {
        val people = metadata["homeagentPeopleV1"] ?: return emptyList()
        val chat = people["chat"]?.str ?: return emptyList()
        val signer = rosterSigner(metadata) ?: return emptyList()
        val card = directory.cards[signer] ?: return emptyList()
        val history = people["serviceHistory"] ?: return emptyList()
        val sig = history["sig"]?.str ?: return emptyList()
        val authors = history["authors"]?.arr.orEmpty().map { entry ->
            val id = entry["id"]?.str ?: return emptyList()
            val card = Card(entry["key"]?.str ?: return emptyList(),
                entry["ck"]?.str ?: return emptyList(),
                entry["cks"]?.str ?: return emptyList())
            val through = entry["through"]?.long ?: return emptyList()
            if (!card.valid || through < 0) return emptyList()
            HistoricalAuthor(id, card, through)
        }
        return authors.takeIf { checked(card, historyText(chat, signer, it), sig) }.orEmpty()
    }

    /**
     * Returns metadata unchanged when there is no people object or chat, and an empty author list
     * removes serviceHistory. serviceHistory verifies with the roster's by key, so only a signer
     * matching it produces a history that reads back.
     */
    fun withServiceHistory(
        metadata: JsonObject,
        signer: Signer,
        authors: List<HistoricalAuthor>
    ): JsonObject {
        val people = metadata["homeagentPeopleV1"]?.obj ?: return metadata
        val chat = people["chat"]?.str ?: return metadata
        val updated = if (authors.isEmpty()) people - "serviceHistory" else
            people + ("serviceHistory" to jsonOf(
                "authors" to authors.map { jsonOf(
                    "id" to it.id, "key" to it.card.key, "ck" to it.card.contentKey,
                    "cks" to it.card.contentKeySig, "through" to it.through) },
                "sig" to signer.sign(historyText(chat, signer.key, authors))))
        return JsonObject(metadata + ("homeagentPeopleV1" to JsonObject(updated)))
    }

    /**
     * Without a matching history entry, the row must verify against the full directory. With one,
     * a row whose seq exceeds through gets null, and earlier rows verify against a directory
     * holding only that past card. Example: with through 120, seq 121 gives null and seq 120 is
     * checked with the old card.
     */
    internal fun serviceAuthorDirectory(row: RawMessage, directory: Directory, chat: String,
        history: List<HistoricalAuthor>): Directory? {
        val data = row.body?.get("content")?.get("data")
        val author = data?.get("by")?.str
        val key = data?.get("byKey")?.str?.let(::normalize)
        val previous = history.find { it.id == author && it.card.key == key }
        if (previous == null) return directory.takeIf {
            trust(row, it, chat) == Trust.Verified
        }
        if (row.seq > previous.through) return null
        val fixed = Directory(mapOf(previous.card.key to previous.card), mapOf(previous.id to previous.card.key))
        return fixed.takeIf { trust(row, it, chat) == Trust.Verified }
    }

    /**
     * An entry may be a plain string or an object with an owner field; withGroupOwner always
     * writes the plain form.
     */
    fun groupOwner(settings: JsonObject?, sessionId: String): String? =
        (settings[GROUP_SIGNERS_KEY] as? JsonObject)?.get(sessionId)?.let {
            it.str ?: it["owner"]?.str
        }

    fun withGroupOwner(settings: JsonObject, sessionId: String, owner: String): JsonObject {
        val signers = (settings[GROUP_SIGNERS_KEY] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        signers[sessionId] = JsonPrimitive(owner)
        return JsonObject(settings + (GROUP_SIGNERS_KEY to JsonObject(signers)))
    }

    // Re-signs the roster and keeps only grants naming current admins; as owner,
    // the signer's own grants are issued afresh for every such admin.
    fun signedRoster(metadata: JsonObject, signer: Signer, asOwner: Boolean = true): JsonObject? {
        // Returns null when there is no people object or chat, or when rosterText throws on a line
        // break.
        val people = metadata["homeagentPeopleV1"] as? JsonObject ?: return null
        val chat = people["chat"]?.str ?: return null
        val members = rosterMembers(metadata)
        val sig = runCatching { rosterText(chat, signer.key, members) }.getOrNull() ?: return null
        // As owner, the signer's own key never receives a grant; without asOwner, no grants are
        // created and only those naming current admins are kept.
        val administrators = members.filter {
            it.admin && it.key != null && (!asOwner || it.key != signer.key)
        }.mapNotNull { it.key }.toSet()
        val preserved = (people["grants"]?.arr.orEmpty().filter {
            val admin = it["admin"]?.str
            admin != null && admin in administrators && (!asOwner || it["owner"]?.str != signer.key)
        })
        val created = if (asOwner) administrators.sorted().map {
            jsonOf("admin" to it, "owner" to signer.key,
                "sig" to signer.sign(grantText(chat, signer.key, it)))
        } else emptyList()
        val grants = JsonArray(preserved + created)
        // The roster is signed over rosterText with signer.key as owner, which matches what
        // rosterValid rebuilds from roster.by.
        val roster = jsonOf("v" to 1, "by" to signer.key, "sig" to signer.sign(sig))
        return JsonObject(metadata + ("homeagentPeopleV1" to JsonObject(
            people + ("roster" to roster) + ("grants" to grants))))
    }

    /**
     * Link and claim texts carry different headers, so an owner's link signature cannot pass as an
     * assistant's claim or the other way round.
     */
    fun linkText(assistant: String, owner: String) =
        "zenmerex-people-assistant/1\nassistant:$assistant\nowner:$owner"
    fun claimText(assistant: String, owner: String) =
        "zenmerex-people-assistant-claim/1\nassistant:$assistant\nowner:$owner"
    /**
     * Requires a valid assistant card and its signature over claimText built from the assistant's
     * own key and the owner key.
     */
    fun claimHolds(claim: String?, botCard: Card?, ownerKey: String): Boolean =
        claim != null && botCard != null && botCard.valid &&
            checked(botCard, claimText(botCard.key, ownerKey), claim)
    enum class LinkState { None, Verified, Bad }
    /**
     * None when there is no link; Bad when the assistant or owner id lacks a pin or the owner's
     * card is missing; Verified only when the owner's link signature and the assistant's claim
     * both check out.
     */
    fun linkState(m: People.Member, dir: Directory): LinkState {
        val link = m.link ?: return LinkState.None
        val botKey = dir.keyOf[m.id] ?: return LinkState.Bad
        val ownerKey = dir.keyOf[link.owner] ?: return LinkState.Bad
        val ownerCard = dir.cards[ownerKey] ?: return LinkState.Bad
        return if (checked(ownerCard, linkText(botKey, ownerKey), link.sig) &&
            claimHolds(link.claim, dir.cards[botKey], ownerKey)) LinkState.Verified else LinkState.Bad
    }
    /**
     * Entries without a key string, or whose key doesn't normalize, are dropped; a missing since
     * reads as 0 and a missing via as "relay".
     */
    fun pins(settings: JsonObject?): Map<String, Pin> =
        ((settings[PINS_KEY] as? JsonObject) ?: JsonObject(emptyMap())).mapNotNull { (id, v) ->
            normalize(v["key"]?.str ?: return@mapNotNull null)?.let { key ->
                id to Pin(key, v["since"]?.long ?: 0L, v["via"]?.str ?: "relay")
            }
        }.toMap()
    /**
     * New pins overwrite entries with the same id, and other existing entries stay as stored;
     * nothing is removed.
     */
    fun withPins(settings: JsonObject, pins: Map<String, Pin>): JsonObject {
        val value = pins.mapValues { (_, pin) ->
            jsonOf("key" to pin.key, "since" to pin.since, "via" to pin.via)
        }
        return JsonObject(settings + (PINS_KEY to JsonObject(
            (settings[PINS_KEY] as? JsonObject).orEmpty() + value)))
    }
    /**
     * The stored key is normalized on read, so withMyKey may store any accepted encoding.
     */
    fun myKey(settings: JsonObject?): String? =
        settings[MY_KEY]?.get("key")?.str?.let(::normalize)
    fun withMyKey(settings: JsonObject, key: String, now: Long = System.currentTimeMillis()): JsonObject =
        JsonObject(settings + (MY_KEY to jsonOf("key" to key, "since" to now)))
    /**
     * Reconciles the own key from an exact value, local and synced copies, and the relay. With
     * exact set, a disagreeing relay nulls the key and raises alarm. Otherwise, two different
     * local/synced values raise alarm, none falls back to the relay, and one is used unless the
     * relay disagrees. Example: local A, synced A, relay B gives Own(null, true).
     */
    fun own(exact: String?, local: String?, synced: String?, relay: String?): Own {
        if (exact != null) return Own(exact.takeIf { relay == null || relay == it },
            relay != null && relay != exact)
        val values = listOfNotNull(local, synced).toSet()
        return when {
            values.size > 1 -> Own(null, true)
            values.singleOrNull() == null -> Own(relay, false)
            relay == null || relay == values.single() -> Own(values.single(), false)
            else -> Own(null, true)
        }
    }
    /**
     * Pins seed keyOf first, so with() later refuses any card whose key differs from a pin. The
     * own card goes in before the others, and member cards are added only when myId is given.
     */
    fun directory(cards: Map<String, Card>, pins: Map<String, Pin>,
        members: List<People.Member> = emptyList(), myId: String? = null,
        myCard: Card? = null): Directory {
        var result = Directory(keyOf = pins.filterKeys { it != myId }.mapValues { it.value.key })
        if (myId != null && myCard != null) result = result.with(myId, myCard)
        cards.filterKeys { it != myId }.forEach { (id, card) -> result = result.with(id, card) }
        if (myId != null) members.filter { it.id != myId }.forEach { member ->
            member.card?.let { result = result.with(member.id, it) }
        }
        return result
    }
    /**
     * Reports ids whose card key differs from the pinned key; card validity is not checked here.
     */
    fun changes(cards: Map<String, Card>, pins: Map<String, Pin>): Map<String, Changed> =
        cards.mapNotNull { (id, card) ->
            val known = pins[id]?.takeIf { it.key != card.key } ?: return@mapNotNull null
            id to Changed(id, known.key, card.key)
        }.toMap()
    /**
     * Only valid cards for ids not yet pinned get new pins, marked as from the relay at now.
     */
    fun newPins(cards: Map<String, Card>, pins: Map<String, Pin>,
        now: Long = System.currentTimeMillis()): Map<String, Pin> =
        cards.filter { (id, card) -> card.valid && id !in pins }
            .mapValues { (_, card) -> Pin(card.key, now, "relay") }
}
