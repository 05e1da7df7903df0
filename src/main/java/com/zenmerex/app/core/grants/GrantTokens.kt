package com.zenmerex.app.core.grants

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * Access grants, verify-only. Pure + offline: verifying needs only a control
 * public key.
 *
 * A token: "hg1." + b64url(grant JSON) + "." + b64url(Ed25519 sig)
 * over "hg1." + claim. An absent `exp` = never expires. Fail-closed: ANY
 * malformed/unverifiable token ⇒ null.
 */
object GrantTokens {
    /**
     * The length cap is checked before any split or decode, so oversized input costs almost
     * nothing to reject.
     */
    const val MAX_CHARS = 1024 // parser hard cap — bound hostile input
    const val PREFIX = "hg1"

    // Item shape: a lowercase kind segment + ':' + id.
    private val ITEM = Regex("^[a-z][a-z0-9]{0,15}:[a-z0-9][a-z0-9-]{0,47}$")
    // Strict base64url alphabet (no +,/,=).
    private val B64URL = Regex("^[A-Za-z0-9_-]+$")

    /** kid = first 16 b64url chars of sha256(publicKey). */
    fun kid(publicKey: ByteArray): String = B64.encUrl(Crypto.sha256(publicKey)).take(16)

    /** A well-formed item ("<kind>:<id>"). */
    fun isItem(item: String?): Boolean = item != null && ITEM.matches(item)

    /**
     * `signed` is the bytes exactly as received, not a re-encoding of the claim, so the signature
     * covers what was actually sent.
     */
    private class Parts(val grant: Grant, val signed: ByteArray, val signature: ByteArray)

    // Structural split + decode + validate. null on anything malformed.
    private fun parts(token: String?): Parts? {
        if (token == null || token.length > MAX_CHARS) return null
        val segs = token.split('.')
        // Exactly three segments are required, so extra dots are rejected. The strict alphabet
        // also rejects padding and empty segments.
        if (segs.size != 3 || segs[0] != PREFIX || !B64URL.matches(segs[1]) || !B64URL.matches(segs[2])) return null
        return try {
            val sig = B64.decUrl(segs[2])
            if (sig.size != 64) return null // Ed25519 signature length
            // Invalid UTF-8 throws here instead of being replaced, and the catch below turns that
            // into null.
            val json = B64.decUrl(segs[1]).decodeToString(throwOnInvalidSequence = true)
            val claim = HJson.parseToJsonElement(json) as? JsonObject ?: return null
            val grant = grantOf(claim) ?: return null // v:1, non-empty kid/sub/why, valid item, non-negative at
            // Built from the original base64url text of segment 1. Re-serializing the parsed claim
            // could produce different bytes and break verification.
            Parts(grant, "$PREFIX.${segs[1]}".encodeToByteArray(), sig)
        } catch (e: Throwable) {
            null // garbled base64 / bad utf8 / bad json ⇒ fail closed
        }
    }

    private fun grantOf(o: JsonObject): Grant? {
        // `v` must be the JSON number 1. The string "1" or the number 1.0 gives null from whole()
        // and is rejected.
        if (o["v"].whole() != 1L) return null
        val kid = o["kid"].str?.takeIf { it.isNotEmpty() } ?: return null
        val sub = o["sub"].str?.takeIf { it.isNotEmpty() && it.length <= 128 } ?: return null
        val item = o["item"].str?.takeIf { isItem(it) } ?: return null
        val at = o["at"].whole()?.takeIf { it >= 0 } ?: return null
        val why = o["why"].str?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: return null
        val basis = o["basis"].str?.takeIf { it == "relay" || it == "self" } ?: return null
        // A JSON null `exp` also fails whole(), so only a missing key means the token never
        // expires.
        val exp = if (o.containsKey("exp")) {
            o["exp"].whole() ?: return null // present-but-malformed ⇒ reject
        } else null
        return Grant(kid, sub, item, at, why, basis, exp)
    }

    // A whole number given as a JSON number (not a string); anything else ⇒ null.
    private fun JsonElement?.whole(): Long? =
        (this as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()

    /** The grant a token carries, or null. Reads the claim without verifying
     *  the signature — never for a trust decision. */
    fun read(token: String?): Grant? = parts(token)?.grant

    /**
     * Full check: the token's kid maps to a 32-byte key in [keys], [sub] and
     * [item] match when given, it is not expired at [now], and the Ed25519
     * signature over the signed bytes verifies.
     */
    fun verify(
        token: String?,
        keys: Map<String, ByteArray>, // kid -> control public key
        sub: String? = null,
        item: String? = null,
        now: Long,
    ): Grant? {
        val p = parts(token) ?: return null
        val g = p.grant
        // Key length is checked before Ed25519 verification, so a wrong-sized key never reaches
        // the verifier.
        val pub = keys[g.kid]?.takeIf { it.size == 32 } ?: return null // unknown kid ⇒ refuse
        if (sub != null && sub != g.sub) return null // bound to its member
        if (item != null && item != g.item) return null // bound to its item
        // Expiry is inclusive: with exp 100, a check at now 100 already fails.
        if (g.exp != null && g.exp!! <= now) return null // expired at `now`
        // The signature check runs last, after the cheaper field checks have rejected what they
        // can.
        return if (Crypto.ed25519Verify(pub, p.signed, p.signature)) g else null
    }

    /** All structurally-sound control keys from a key list response whose kid
     *  matches their public key. */
    fun keysOf(response: JsonElement): Map<String, ByteArray> {
        // A response without a `keys` array yields no keys, so verify() then refuses every token.
        val keys = get(response, "keys").arr ?: return emptyMap()
        val out = ArrayList<Pair<String, ByteArray>>()
        for (k in keys) {
            val kid = get(k, "kid").str ?: continue
            val pkB64 = get(k, "publicKey").str ?: continue
            // Entries with undecodable or non-32-byte keys are skipped and do not fail the whole
            // list.
            val pub = runCatching { B64.decUrl(pkB64) }.getOrNull()?.takeIf { it.size == 32 } ?: continue
            // toMap keeps the last entry if a kid repeats.
            if (GrantTokens.kid(pub) == kid) out.add(kid to pub) // a mismatched kid is invisible, not trusted
        }
        return out.toMap()
    }
}
