package com.zenmerex.app.core.people

import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The ZenmeRex friend card: a pasteable, QR-able, link-tappable payload that
 * introduces one person and their homes to another.
 *
 * The payload is unencrypted base64url JSON, carried either after [PREFIX] or, in the
 * https form, after `#friend=` in the link's fragment.
 *
 * Card fields:
 *  "key"    their person public key (normalized by PeopleKeys)
 *  "user"   their directory username, if any
 *  "name"   their display name
 *  "homes"  their homes, each with optional "relay", "node", "broker" and "pin";
 *           a home needs a valid relay or node to be kept
 *  "exp"    optional expiry
 *  "invite" optional opaque invite grant
 *  "intro"  optional intro text, shown on arrival
 */
object FriendInvite {
    private const val PREFIX = "zenmerex://friend?v=1#"
    // The on-site card is an https link carrying the SAME payload after `#friend=`; we
    // READ either form so a person can paste the link OR copy the bare zenmerex:// text.
    private const val WEB_KEY = "friend="

    data class Home(val relay: String? = null, val node: String? = null,
                    val broker: String? = null, val pin: String? = null) {
        fun json(): JsonObject = JsonObject(buildMap {
            relay?.let { put("relay", JsonPrimitive(it)) }
            node?.let { put("node", JsonPrimitive(it)) }
            broker?.let { put("broker", JsonPrimitive(it)) }
            pin?.let { put("pin", JsonPrimitive(it)) }
        })
    }

    data class Card(
        val key: String,
        val name: String,
        val username: String?,
        val homes: List<Home>,
        // Optional expiry; a card past it counts as [expired].
        val expiresAt: Long? = null,
        // Optional opaque invite grant.
        val invite: String? = null,
        // Optional intro text shown on arrival.
        // NOT encrypted — don't put anything in it you wouldn't show in the QR.
        val intro: String? = null,
    ) {
        /** The first relay among the homes, if any. */
        val relay: String? get() = homes.firstNotNullOfOrNull { it.relay }
        /** The encoded payload without any prefix — shared by [link] and [webLink]. */
        private fun payload(): String = B64.encUrl(
            JsonObject(buildMap {
                put("", JsonPrimitive(1))
                put("key", JsonPrimitive(key))
                put("name", JsonPrimitive(name))
                username?.let { put("user", JsonPrimitive(it)) }
                put("homes", JsonArray(homes.map { it.json() }))
                expiresAt?.let { put("exp", JsonPrimitive(it)) }
                invite?.let { put("invite", JsonPrimitive(it)) }
                intro?.let { put("intro", JsonPrimitive(it)) }
            }).toString().encodeToByteArray()
        )
        fun link(): String = PREFIX + payload()
        /** The same card as a shareable https link (`#friend=…` fragment), for apps
         * that only make links clickable (a bare zenmerex:// string stays plain text). */
        fun webLink(start: String = "https://app.example/updates/start"): String = "$start#friend=${payload()}"
        /** Expired relative to [now] — a card without `exp` never expires. */
        fun expired(now: Long = System.currentTimeMillis()) = expiresAt != null && now > expiresAt
    }

    fun parse(text: String): Card? = runCatching {
        val trimmed = text.trim()
        val payload = when {
            trimmed.startsWith(PREFIX) -> trimmed.removePrefix(PREFIX)
            // On-site card: the fragment after the first '#' carries "friend=<payload>".
            trimmed.startsWith("https://") && '#' in trimmed -> {
                val frag = trimmed.substringAfter('#').split(*charArrayOf())
                frag.firstOrNull { it.startsWith(WEB_KEY) }?.removePrefix(WEB_KEY) ?: return@runCatching null
            }
            else -> return@runCatching null
        }
        val o = HJson.parseToJsonElement(B64.decUrl(payload).decodeToString()) as JsonObject
        if ((o[""] as? JsonPrimitive)?.longOrNull != 1L) return@runCatching null
        val key = PeopleKeys.normalize(str(o["key"])) ?: return@runCatching null
        val rawName = str(o["name"]) ?: return@runCatching null
        val name = People.normalizeName(rawName)?.take(128)?.ifBlank { null } ?: return@runCatching null

        val username = str(o["user"])?.let { People.normalizeUsername(it) }
            ?.takeIf { People.usernameProblem(it) == null }

        // A home is kept only if it has a valid relay or a valid node.
        val homes = ((o["homes"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
            val relay = str(el["relay"])?.trimEnd(*charArrayOf())
                ?.takeIf { DevicePairing.serverOrigin(it) }
            val node = str(el["node"])
                ?.takeIf { it.matches(Regex("")) }
            if (relay == null && node == null) return@mapNotNull null
            Home(relay, node, str(el["broker"]), str(el["pin"]))
        }
        if (homes.isEmpty()) return@runCatching null

        // Optional invite and intro fields: the invite token is trimmed and capped,
        // the intro is display text (capped, never parsed).
        val inviteTok = str(o["invite"])?.trim()?.take(64)
            ?.takeIf { it.isNotBlank() }
        val intro = str(o["intro"])?.take(128)

        Card(
            key = key,
            name = name,
            username = username,
            homes = homes,
            expiresAt = (o["exp"] as? JsonPrimitive)?.longOrNull,
            invite = inviteTok,
            intro = intro,
        )
    }.getOrNull()

    private operator fun JsonElement.get(k: String): JsonElement? = (this as? JsonObject)?.get(k)

    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Does this card confirm an already-trusted person at the same identity (the
     * public key), where that person already has a saved card that is valid?
     */
    fun matches(card: Card, person: People.Person): Boolean =
        person.key != null && person.key == card.key && person.card?.valid == true
}
