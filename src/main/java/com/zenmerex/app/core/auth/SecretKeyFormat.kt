package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64

/**
 * Encodes/decodes a 32-byte account secret to and from a readable RFC-4648 base32 form,
 * written in hyphen-separated groups of 5 characters.
 *
 * The base64url form is accepted on read too.
 */
object SecretKeyFormat {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * A 32-byte secret gives 256 bits, so 52 characters (the last one padded), written as ten
     * groups of 5 plus one group of 2. No '=' padding is added.
     */
    fun format(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // Old high bits shift out of the Int, but the mask below only reads the low bits, so
            // this has no effect on the output.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 31])
            }
        }
        // Leftover bits are moved to the top of the last character and the rest is filled with
        // zeros.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString().chunked(5).joinToString("-")
    }

    /**
     * 32 raw bytes (base32 or base64url-encoded), or null if [input] isn't either one.
     */
    fun parse(input: String): ByteArray? {
        val t = input.trim()
        if (t.isEmpty()) return null
        // base32 first (the primary format), then fall back to base64url for any input that
        // is clearly not valid base32 (or decodes to the wrong length).
        fromBase32(t)?.takeIf { it.size == 32 }?.let { return it }
        // A base64url decode error becomes null instead of being thrown.
        return runCatching { B64.decUrl(t) }.getOrNull()?.takeIf { it.size == 32 }
    }

    private fun fromBase32(input: String): ByteArray? {
        // Look-alike digits fold to the letters they are mistaken for; everything else outside
        // the alphabet (hyphens, spaces) is dropped.
        val cleaned = input.uppercase()
            .replace('0', 'O')
            .replace('1', 'I')
            .replace('8', 'B')
            .replace('9', 'G')
            .filter { it in 'A'..'Z' || it in '2'..'7' }
        // Input with no base32 characters gives null, so parse can try base64url next.
        if (cleaned.isEmpty()) return null
        val out = ArrayList<Byte>()
        var buffer = 0
        var bits = 0
        for (c in cleaned) {
            val v = ALPHABET.indexOf(c)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
            // Keeps only the bits not yet used. Trailing padding bits (fewer than 8) never become
            // a byte.
            buffer = buffer and ((1 shl bits) - 1)
        }
        return out.toByteArray()
    }
}
