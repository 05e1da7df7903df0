/*
 * Offers two interchangeable ways to turn a JSON value into base64 ciphertext and back. Aes puts a
 * zero byte before the AES-GCM output, while SecretBox puts a random 24-byte nonce before the
 * secretbox output. Both decrypt to null on bad base64, a wrong layout or a failed open, and both
 * unwrap serialized-value wrappers.
 */
package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.JsonElement

/**
 * Контентный шифр — две формы:
 *  - [Aes]: 0x00 | AES-GCM.
 *  - [SecretBox]: nonce(24) | secretbox.
 */
interface ContentCipher {
    fun encrypt(value: JsonElement): String
    fun decrypt(b64: String): JsonElement?

    class Aes(val key: ByteArray) : ContentCipher {
        override fun encrypt(value: JsonElement): String =
            B64.enc(byteArrayOf(0x00) + Crypto.aesGcmEncrypt(key, HJson.encodeToString(JsonElement.serializer(), value).encodeToByteArray()))
        override fun decrypt(b64: String): JsonElement? {
            val raw = runCatching { B64.dec(b64) }.getOrNull() ?: return null
            // The leading zero byte is the only format check, and empty input is rejected before
            // indexing.
            if (raw.isEmpty() || raw[0].toInt() != 0) return null
            val pt = Crypto.aesGcmDecrypt(key, raw.copyOfRange(1, raw.size)) ?: return null
            // распаковываем обёртку сериализованного значения
            return parseSerializedJson(pt.decodeToString().trim())
        }
    }

    class SecretBox(private val key: ByteArray) : ContentCipher {
        override fun encrypt(value: JsonElement): String {
            // Each call draws a new random nonce, which is stored in front of the ciphertext.
            val nonce = Crypto.randomBytes(24)
            val ct = Crypto.secretboxSeal(HJson.encodeToString(JsonElement.serializer(), value).encodeToByteArray(), nonce, key)
            return B64.enc(nonce + ct)
        }
        override fun decrypt(b64: String): JsonElement? {
            val raw = runCatching { B64.dec(b64) }.getOrNull() ?: return null
            // A 24-byte nonce plus a 16-byte tag is the shortest valid blob.
            if (raw.size < 24 + 16) return null
            val pt = Crypto.secretboxOpen(raw.copyOfRange(24, raw.size), raw.copyOfRange(0, 24), key) ?: return null
            return parseSerializedJson(pt.decodeToString())
        }
    }
}
