package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest {
    private val machineKey = AccountKeys.machineKeyFromSecret(Crypto.randomBytes(32))

    @Test
    fun accountScopedBlobOpensOnlyUntouchedAndForItsKind() {
        val value = buildJsonObject { put("title", "Купить хлеб"); put("done", false) }
        val blob = AccountScoped.seal(value, machineKey, AccountScoped.KIND_TASK_ITEM)
        assertEquals(value, AccountScoped.open(blob, machineKey, AccountScoped.KIND_TASK_ITEM))

        val raw = B64.dec(blob)
        raw[raw.size - 1] = (raw[raw.size - 1].toInt() xor 1).toByte()
        assertNull(AccountScoped.open(B64.enc(raw), machineKey, AccountScoped.KIND_TASK_ITEM))
        assertNull(AccountScoped.open(blob, machineKey, AccountScoped.KIND_PLAN_ITEM))
        assertNull(AccountScoped.open(blob, AccountKeys.machineKeyFromSecret(Crypto.randomBytes(32)), AccountScoped.KIND_TASK_ITEM))
    }

    @Test
    fun dataKeyEnvelopeOpensForItsAccountAndCarriesTheContentCipher() {
        val keys = AccountKeys(machineKey)
        val dataKey = Crypto.randomBytes(32)
        val envelope = keys.sealDataKey(dataKey)
        val message = JsonPrimitive("привет")
        val sealed = ContentCipher.Aes(dataKey).encrypt(message)
        assertEquals(message, keys.cipherFor(envelope)?.decrypt(sealed))
        assertNull(AccountKeys(AccountKeys.machineKeyFromSecret(Crypto.randomBytes(32))).openDataKey(envelope))
    }

    @Test
    fun contentSignatureChecksAgainstTheBoxPublicKey() {
        val secret = Crypto.randomBytes(32)
        val text = "zenmerex-people/1\nchat\nпривет".encodeToByteArray()
        val signature = Crypto.contentSign(secret, text)
        assertTrue(Crypto.contentVerify(Crypto.boxPublicKey(secret), text, signature))
        assertFalse(Crypto.contentVerify(Crypto.boxPublicKey(secret), text + 1, signature))
        assertFalse(Crypto.contentVerify(Crypto.boxPublicKey(Crypto.randomBytes(32)), text, signature))
    }
}
