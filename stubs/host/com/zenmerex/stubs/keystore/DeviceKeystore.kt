// Stand-in: the device keystore ("AndroidKeyStore"), which Robolectric does not have. A plain
// java.security provider under that name: an in-memory key store and an AES key generator that
// keeps each key under the alias its KeyGenParameterSpec names. Keys live as long as the test JVM.
package com.zenmerex.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object DeviceKeystore {
    const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, Pair<Key, Date>>()

    /** Registers the provider once; call before the app (or code that opens the keystore) starts. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(Keystore())
    }

    private class Keystore : Provider(NAME, "1.0", "Stand-in for the device keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded key entries")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    /** AES keys for a KeyGenParameterSpec, read by reflection (the spec is Android's class). */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom) { this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom) { bits = keysize; this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) bits = size
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            // The key here is a plain SecretKeySpec whose bytes getEncoded returns. Android's
            // keystore keys do not expose their material, and they enforce the spec's purposes,
            // block modes and padding, all of which this generator ignores.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = key to Date() }
            return key
        }
    }
}
