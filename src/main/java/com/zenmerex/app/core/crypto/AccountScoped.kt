/*
 * Encrypts and decrypts account-scoped JSON values with secretbox, using a separate 32-byte key
 * for each kind, derived from the machine key. seal builds a blob of marker 0xA1, the kind byte, a
 * random 24-byte nonce and the ciphertext. open checks the marker and the kind before decrypting
 * with the same per-kind key, so a blob sealed for one kind does not open as another.
 * openSecretString reads a different format with no header, under its own derived key.
 */
package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.JsonElement

/**
 * Account-scoped ciphertext: секрет-шифр per-kind на machineKey.
 *
 * Blob: 0xA1 | kindByte (KIND_*, открытый маркер) | nonce(24) | secretbox-ciphertext.
 * Ключ = HMAC-SHA512(machineKey, "happier:account_scoped:<kind>:v1")[0:32].
 */
object AccountScoped {
    /**
     * Each value is written into the blob's second byte and picks the name used in key derivation,
     * so changing a value makes existing blobs of that kind unreadable.
     */
    const val KIND_ACCOUNT_SETTINGS = 0x01
    const val KIND_AUTOMATION_TEMPLATE = 0x02
    const val KIND_CONNECTED_SERVICE_CREDENTIAL = 0x03
    const val KIND_PROVIDER_USAGE = 0x06
    const val KIND_VOICE_SAMPLE = 0x54
    const val KIND_TASK_ITEM = 0x55
    const val KIND_PLAN_ITEM = 0x48
    const val KIND_INBOX_ITEM = 0x49
    const val KIND_MEMORY_TRACE = 0x4C
    const val KIND_MEMORY_VOTE = 0x4D
    const val KIND_PROFILE_CACHE = 0x4A
    const val KIND_MOVIE_ITEM = 0x4B
    const val KIND_ACHIEVEMENTS = 0x52
    const val KIND_GAME_ITEM = 0x50
    const val KIND_MOVIE_PASS = 0x4E
    const val KIND_FRIENDS_CACHE = 0x4F
    const val KIND_SEARCH_INDEX = 0x51

    /** имя kind’а — часть строки, из которой выводится ключ. */
    private fun kindName(kind: Int) = when (kind) {
        // These names go into the HMAC input string. A kind with no entry here reaches error(), so
        // key, open and seal throw IllegalStateException for it instead of returning null.
        KIND_ACCOUNT_SETTINGS -> "account_settings"
        KIND_AUTOMATION_TEMPLATE -> "automation_template_payload"
        KIND_CONNECTED_SERVICE_CREDENTIAL -> "connected_service_credential"
        KIND_PROVIDER_USAGE -> "provider_account_usage_snapshot"
        7 -> "session_organization_display"
        KIND_VOICE_SAMPLE -> "zenmerex_voice_sample"
        KIND_TASK_ITEM -> "zenmerex_task_item"
        KIND_PLAN_ITEM -> "zenmerex_plan_item"
        KIND_INBOX_ITEM -> "zenmerex_inbox_item"
        KIND_PROFILE_CACHE -> "zenmerex_profile_cache"
        KIND_MOVIE_ITEM -> "zenmerex_movie_item"
        KIND_GAME_ITEM -> "zenmerex_game_item"
        KIND_MEMORY_TRACE -> "zenmerex_memory_trace"
        KIND_MEMORY_VOTE -> "zenmerex_memory_vote"
        KIND_MOVIE_PASS -> "zenmerex_movie_pass"
        KIND_FRIENDS_CACHE -> "zenmerex_friends_cache"
        KIND_SEARCH_INDEX -> "zenmerex_search_index"
        KIND_ACHIEVEMENTS -> "zenmerex_achievements"
        else -> error("unsupported kind $kind")
    }

    /** per-kind ключ = Hmac512(machineKey, "happier:account_scoped:<name>:v1")[0:32]. */
    fun key(machineKey: ByteArray, kind: Int): ByteArray =
        Crypto.hmacSha512(machineKey, "happier:account_scoped:${kindName(kind)}:v1".encodeToByteArray()).copyOfRange(0, 32)

    /** open(blob) -> JSON или null при любой неверности (чужой kind/повреждён). */
    fun open(b64: String, machineKey: ByteArray, kind: Int): JsonElement? {
        val raw = runCatching { B64.dec(b64) }.getOrNull() ?: return null
        // The minimum length is 2 header bytes plus a 24-byte nonce plus a 16-byte tag, 42 in
        // total. Shorter input returns null before any slicing.
        if (raw.size < 42) return null
        // Masking with 0xFF compares the marker as the unsigned value 161, not the signed byte
        // -95.
        if (raw[0].toInt() and 0xFF != 0xA1) return null
        if (raw[1].toInt() != kind) return null // не наш kind
        // Bytes 2 to 25 are the nonce and bytes from 26 onward are the ciphertext. A null result
        // from secretboxOpen ends the call with null.
        val pt = Crypto.secretboxOpen(raw.copyOfRange(26, raw.size), raw.copyOfRange(2, 26), key(machineKey, kind)) ?: return null
        // The plaintext "undefined" opens as null, the same result as a failure.
        return parseSerializedJson(pt.decodeToString())
    }

    /** seal(json) -> blob (новый 24-рандомный nonce). */
    fun seal(value: JsonElement, machineKey: ByteArray, kind: Int): String {
        // Each call draws a fresh nonce, so sealing the same value twice gives different blobs.
        val nonce = Crypto.randomBytes(24)
        val ct = Crypto.secretboxSeal(
            HJson.encodeToString(JsonElement.serializer(), value).encodeToByteArray(), nonce, key(machineKey, kind))
        // toByte keeps only the low 8 bits, and open compares that byte back against kind.
        return B64.enc(byteArrayOf(0xA1.toByte(), kind.toByte()) + nonce + ct)
    }

    /**
     * Секретная строка настроек имеет ИНОЙ, чем [open], формат: `base64(nonce(24) | secretboxSeal)`
     * под ключом, выведенным deriveKey("Happy Settings Secrets" / ["settings","secrets","v1"]) из machineKey.
     * Возвращает plaintext секрета или null (нет/повреждён/чужой ключ).
     */
    fun openSecretString(c: String, machineKey: ByteArray): String? {
        // The key is derived on every call, even before the input is decoded.
        val secretsKey = Crypto.deriveKey(
            machineKey,
            "Happy Settings Secrets",
            listOf("settings", "secrets", "v1"),
        )
        val raw = runCatching { B64.dec(c) }.getOrNull() ?: return null
        // A 24-byte nonce plus a 16-byte tag gives 40 bytes. Anything shorter cannot hold a
        // ciphertext.
        if (raw.size < 24 + 16) return null // nonce + минимальный tag
        val pt = Crypto.secretboxOpen(
            raw.copyOfRange(24, raw.size),
            raw.copyOfRange(0, 24),
            secretsKey,
        ) ?: return null
        return pt.decodeToString()
    }
}
