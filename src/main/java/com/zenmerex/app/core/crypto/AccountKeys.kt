package com.zenmerex.app.core.crypto

/**
 * Ключи аккаунта, выведенные из account.secret.
 *
 *  - machineKey = секретный ключ аккаунта; им открываются конверты с упакованным dataKey.
 *  - contentPublicKey = публичный ключ к machineKey; под него запаковываются dataKey-конверты.
 */
class AccountKeys(val machineKey: ByteArray) {
    /** публичный ключ для sealed-box конвертов (dataKey-обёртки). */
    val contentPublicKey: ByteArray = Crypto.boxPublicKey(machineKey)

    /** раскрыть dataKey из b64-конверта (sealed-box), либо null (нет/повреждён). */
    fun openDataKey(b64: String?): ByteArray? {
        if (b64.isNullOrBlank()) return null
        // B64.dec throws on malformed base64; runCatching turns that into null, the same result as
        // a missing envelope.
        val raw = runCatching { B64.dec(b64) }.getOrNull() ?: return null
        return Crypto.openDataKeyEnvelope(raw, machineKey)
    }

    /** запаковать dataKey под наш contentPublicKey (sealed-box). */
    fun sealDataKey(dataKey: ByteArray): String =
        B64.enc(Crypto.sealDataKeyEnvelope(dataKey, contentPublicKey))

    /** AES-шифр контента по dataKey из конверта, либо null, если конверт не открылся. */
    fun cipherFor(dataKeyB64: String?): ContentCipher? {
        // A missing or unopenable envelope gives null, never a cipher built on a wrong key.
        val dk = openDataKey(dataKeyB64) ?: return null
        return ContentCipher.Aes(dk)
    }

    companion object {
        /**
         * machineKey = секретный box-ключ из seed = deriveKey(account.secret, "Happy EnCoder", ["content"]).
         */
        fun machineKeyFromSecret(secret: ByteArray): ByteArray {
            // The label "Happy EnCoder" and path ["content"] fix machineKey; changing either makes
            // every existing envelope unopenable.
            val sd = Crypto.deriveKey(secret, "Happy EnCoder", listOf("content"))
            return Crypto.boxSecretKeyFromSeed(sd)
        }
    }
}
