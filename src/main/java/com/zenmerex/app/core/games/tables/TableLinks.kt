package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Table join links. One link carries the session, the table id, an optional
 * table secret, and optional hints (relay, host name, game).
 *
 * Two carriers, same fields:
 *  - App link (`zenmerex://table?...`).
 *  - Web link (`https://…/start#table=b64url(json)`).
 *
 * The secret derives purpose-separated values: the relay [lookup], the [auth]
 * value, the AES wrap key of the sealed data key, and the seed that signs moves.
 * The hint fields are never used as crypto input.
 */
object TableLinks {
    const val PREFIX = "zenmerex://table?"
    const val SERVER = "server"
    private const val WEB_KEY = "table="

    /** A parsed join link. */
    data class Link(
        val session: String,
        val table: String,
        val secret: String? = null,
        val relay: String? = null,
        val host: String? = null,
        val game: String? = null,
    )

    /** Build a `zenmerex://table?…` app link. */
    fun appLink(l: Link): String = buildString {
        append(PREFIX)
        val p = mutableListOf("" + enc(l.session), "" + enc(l.table))
        if (l.secret != null) p += "" + l.secret
        if (l.relay != null) p += "" + enc(l.relay)
        if (l.host != null) p += "" + enc(l.host)
        if (l.game != null) p += "" + enc(l.game)
        append(p.joinToString("&"))
    }

    /**
     * Build the `https://…/start#table=b64url(json)` web link. [start] is the
     * page the fragment is appended to; the fields ride a versioned JSON object.
     */
    fun webLink(l: Link, start: String = "https://tables.example/updates/start"): String =
        "$start#$WEB_KEY" + B64.encUrl(
            JsonObject(
                buildMap {
                    put("", JsonPrimitive(1))
                    put("", JsonPrimitive(l.session))
                    put("", JsonPrimitive(l.table))
                    if (l.secret != null) put("", JsonPrimitive(l.secret))
                    if (l.relay != null) put("", JsonPrimitive(l.relay))
                    if (l.host != null) put("", JsonPrimitive(l.host))
                    if (l.game != null) put("", JsonPrimitive(l.game))
                }
            ).toString().encodeToByteArray()
        )

    /**
     * Parse a table join link — either an app link or a web link — or null on
     * any malformed/unrecognized input (never throws).
     */
    fun read(text: String): Link? {
        return runCatching {
            val s = text.trim()
            if (s.startsWith(PREFIX)) {
                val m = s.removePrefix(PREFIX).split(*charArrayOf()).mapNotNull {
                    val kv = it.split(*charArrayOf(), limit = 2)
                    if (kv.size == 2) kv[0] to dec(kv[1]) else null
                }.toMap()
                Link(
                    session = m[""]?.takeIf { it.isNotBlank() } ?: return null,
                    table = m[""]?.takeIf { it.isNotBlank() } ?: return null,
                    secret = m[""]?.takeIf { isSecret(it) },
                    relay = m[""]?.takeIf { it.isNotBlank() },
                    host = m[""]?.take(60)?.takeIf { it.isNotBlank() },
                    game = m[""]?.take(40)?.takeIf { it.isNotBlank() },
                )
            } else if (s.startsWith("https://") && s.contains('#')) {
                val fragment = s.substringAfter('#').split(*charArrayOf())
                    .firstOrNull { it.startsWith(WEB_KEY) }
                    ?.removePrefix(WEB_KEY) ?: return null
                val m = hJson.parseToJsonElement(B64.decUrl(fragment).decodeToString()) as? JsonObject
                    ?: return null
                // Only version 1 payloads are understood.
                if ((m[""] as? JsonPrimitive)?.content != "1") return null
                Link(
                    session = m[""].getStr()?.takeIf { it.isNotBlank() } ?: return null,
                    table = m[""].getStr()?.takeIf { it.isNotBlank() } ?: return null,
                    secret = m[""].getStr()?.takeIf { isSecret(it) },
                    relay = m[""].getStr()?.takeIf { it.isNotBlank() },
                    host = m[""].getStr()?.take(60)?.takeIf { it.isNotBlank() },
                    game = m[""].getStr()?.take(40)?.takeIf { it.isNotBlank() },
                )
            } else {
                null
            }
        }.getOrNull()
    }

    /** Mint a fresh 32-byte table secret, base64url ([isSecret] shape). */
    fun newSecret(): String = B64.encUrl(com.zenmerex.app.core.crypto.Crypto.randomBytes(32))

    /** True iff [s] looks like a table secret (256-bit base64url). */
    fun isSecret(s: String): Boolean = s.length == 43 && s.all { it.isLetterOrDigit() || it == '-' || it == '_' }

    /**
     * Derive a purpose-separated value from the secret: `sha256("zenmerex-
     * table-link/<what>\n" + secret)`. Each role gets its own value, so seeing
     * one of them tells nothing about the others.
     */
    private fun derive(secret: String, what: String): ByteArray =
        com.zenmerex.app.core.crypto.Crypto.sha256("zenmerex-table-link/$what\n$secret".encodeToByteArray())

    /** Relay lookup value — derive("lookup"), base64url. */
    fun lookup(secret: String): String = B64.encUrl(derive(secret, "lookup"))

    /** Auth value — derive("auth"), base64url. */
    fun auth(secret: String): String = B64.encUrl(derive(secret, "auth"))

    /** sha256 of [auth], base64url. */
    fun authHash(secret: String): String =
        B64.encUrl(com.zenmerex.app.core.crypto.Crypto.sha256(auth(secret).encodeToByteArray()))

    /** Signing seed derived from the secret — the key behind move proofs. */
    private fun signSecret(secret: String): ByteArray = derive(secret, "sign")

    /** Public box key of the signing seed, base64. */
    fun verifyKey(secret: String): String =
        B64.enc(com.zenmerex.app.core.crypto.Crypto.boxPublicKey(signSecret(secret)))

    // --- Sealed data key ------------------------------------------------------
    // AES-wrapped under a key derived from the secret; anyone holding the
    // secret can open it.

    fun sealDataKey(secret: String, dataKey: ByteArray): String =
        ContentCipher.Aes(derive(secret, "key")).encrypt(
            JsonObject(mapOf("" to JsonPrimitive(B64.enc(dataKey)))),
        )

    /** Opens a sealed data key; null unless it decrypts to a 32-byte key. */
    fun openDataKey(secret: String, sealed: String): ByteArray? {
        val pt = ContentCipher.Aes(derive(secret, "key")).decrypt(sealed)
        return pt?.get("").getStr()
            ?.let { runCatching { B64.dec(it) }.getOrNull() }
            ?.takeIf { it.size == 32 }
    }

    // --- Move proofs ----------------------------------------------------------

    /**
     * Attach a membership proof to a move: a signature by [secret]'s derived
     * key over [TableFriends.moveText] (bound to table + move id).
     */
    fun prove(move: JsonObject, table: String, localId: String, secret: String): JsonObject =
        JsonObject(move + ("proof" to JsonPrimitive(
            B64.encUrl(
                com.zenmerex.app.core.crypto.Crypto.contentSign(
                    signSecret(secret),
                    TableFriends.moveText(table, localId, move).encodeToByteArray(),
                ),
            ),
        )))

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}
