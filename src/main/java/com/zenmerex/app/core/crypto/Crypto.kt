package com.zenmerex.app.core.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.util.Pack

/**
 * The app's cryptography, on BouncyCastle and the JDK:
 *  - Ed25519 identity keys from a 32-byte seed (sign, verify, public key);
 *  - X25519 box keys and NaCl boxes: secretbox (XSalsa20-Poly1305, `tag | ciphertext`), and box
 *    bundles sealed for a public key: `ephemeralPublicKey(32) | nonce(24) | box`;
 *  - data-key envelopes: `0x00 | box bundle`;
 *  - AES-256-GCM: `nonce(12) | ciphertext | tag(16)`, with optional AAD;
 *  - content signatures made with a box secret key and checked against its box public key
 *    (XEdDSA), so one published key both receives sealed data and proves authorship;
 *  - SHA-256, HMAC-SHA256/512, and [deriveKey], a tree of HMAC-SHA512 steps.
 * Opening anything damaged or sealed for another key gives null, never an exception.
 */
object Crypto {
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun sha512(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").run { parts.forEach(::update); digest() }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA256", key, data)

    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA512", key, data)

    private fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(algorithm).run { init(SecretKeySpec(key, algorithm)); doFinal(data) }

    /**
     * A 32-byte key for [usage] at [path] under [secret]: the root is
     * HMAC-SHA512(key = "<usage> Master Seed", secret), each step
     * HMAC-SHA512(key = chain code, 0x00 | name); the left half is the key, the right the next
     * chain code.
     */
    fun deriveKey(secret: ByteArray, usage: String, path: List<String>): ByteArray {
        var node = hmacSha512("$usage Master Seed".encodeToByteArray(), secret)
        for (name in path) {
            node = hmacSha512(node.copyOfRange(32, 64), byteArrayOf(0) + name.encodeToByteArray())
        }
        return node.copyOfRange(0, 32)
    }

    // --- Ed25519 -----------------------------------------------------------------------------

    fun ed25519PublicKey(seed: ByteArray): ByteArray =
        ByteArray(Ed25519.PUBLIC_KEY_SIZE).also { Ed25519.generatePublicKey(seed, 0, it, 0) }

    fun ed25519Sign(seed: ByteArray, message: ByteArray): ByteArray =
        ByteArray(Ed25519.SIGNATURE_SIZE).also { Ed25519.sign(seed, 0, message, 0, message.size, it, 0) }

    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        publicKey.size == Ed25519.PUBLIC_KEY_SIZE && signature.size == Ed25519.SIGNATURE_SIZE &&
            runCatching { Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size) }.getOrDefault(false)

    // --- X25519 boxes ------------------------------------------------------------------------

    fun boxPublicKey(secret: ByteArray): ByteArray =
        ByteArray(X25519.POINT_SIZE).also { X25519.scalarMultBase(secret, 0, it, 0) }

    /** The box secret key that a 32-byte seed stands for: the first half of SHA-512(seed). */
    fun boxSecretKeyFromSeed(seed: ByteArray): ByteArray = sha512(seed).copyOf(32)

    /** XSalsa20-Poly1305 under a 32-byte [key] and 24-byte [nonce]: `tag(16) | ciphertext`. */
    fun secretboxSeal(plain: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
        val (macKey, stream) = secretStream(key, nonce)
        val ct = ByteArray(plain.size)
        stream.processBytes(plain, 0, plain.size, ct, 0)
        return poly1305(macKey, ct) + ct
    }

    fun secretboxOpen(box: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        if (box.size < 16 || nonce.size != 24 || key.size != 32) return null
        val (macKey, stream) = secretStream(key, nonce)
        val ct = box.copyOfRange(16, box.size)
        if (!MessageDigest.isEqual(poly1305(macKey, ct), box.copyOfRange(0, 16))) return null
        return ByteArray(ct.size).also { stream.processBytes(ct, 0, ct.size, it, 0) }
    }

    /** The first 32 bytes of the XSalsa20 stream key Poly1305; the rest encrypts. */
    private fun secretStream(key: ByteArray, nonce: ByteArray): Pair<ByteArray, XSalsa20Engine> {
        val stream = XSalsa20Engine()
        stream.init(true, ParametersWithIV(KeyParameter(key), nonce))
        val macKey = ByteArray(32)
        stream.processBytes(ByteArray(32), 0, 32, macKey, 0)
        return macKey to stream
    }

    private fun poly1305(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Poly1305()
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(16).also { mac.doFinal(it, 0) }
    }

    /** NaCl's box key: HSalsa20 of the X25519 agreement; null for a key of low order. */
    private fun boxKey(secret: ByteArray, publicKey: ByteArray): ByteArray? {
        if (secret.size != 32 || publicKey.size != 32) return null
        val shared = ByteArray(32)
        if (!X25519.calculateAgreement(secret, 0, publicKey, 0, shared, 0)) return null
        return hSalsa20(shared, ByteArray(16))
    }

    private fun hSalsa20(key: ByteArray, input: ByteArray): ByteArray {
        val sigma = "expand 32-byte k".encodeToByteArray()
        val state = IntArray(16)
        for (i in 0 until 4) {
            state[i * 5] = Pack.littleEndianToInt(sigma, i * 4)
            state[1 + i] = Pack.littleEndianToInt(key, i * 4)
            state[11 + i] = Pack.littleEndianToInt(key, 16 + i * 4)
            state[6 + i] = Pack.littleEndianToInt(input, i * 4)
        }
        val mixed = IntArray(16)
        Salsa20Engine.salsaCore(20, state, mixed)
        // salsaCore adds the input back; HSalsa20 takes the words without it.
        val words = intArrayOf(0, 5, 10, 15, 6, 7, 8, 9)
        return ByteArray(32).also { out ->
            words.forEachIndexed { i, w -> Pack.intToLittleEndian(mixed[w] - state[w], out, i * 4) }
        }
    }

    /**
     * [plain] sealed for [recipientPublicKey] under a fresh key pair. A recipient key of low
     * order would seal for anyone: it is refused before anything is made.
     */
    fun sealBoxBundle(plain: ByteArray, recipientPublicKey: ByteArray): ByteArray {
        val ephemeral = randomBytes(32)
        val key = boxKey(ephemeral, recipientPublicKey) ?: throw UnsafeKeyException()
        val nonce = randomBytes(24)
        return boxPublicKey(ephemeral) + nonce + secretboxSeal(plain, nonce, key)
    }

    fun openBoxBundle(bundle: ByteArray, secret: ByteArray): ByteArray? {
        if (bundle.size < 32 + 24 + 16) return null
        val key = boxKey(secret, bundle.copyOfRange(0, 32)) ?: return null
        return secretboxOpen(bundle.copyOfRange(56, bundle.size), bundle.copyOfRange(32, 56), key)
    }

    fun sealDataKeyEnvelope(dataKey: ByteArray, recipientPublicKey: ByteArray): ByteArray =
        byteArrayOf(0) + sealBoxBundle(dataKey, recipientPublicKey)

    fun openDataKeyEnvelope(envelope: ByteArray, secret: ByteArray): ByteArray? {
        if (envelope.isEmpty() || envelope[0].toInt() != 0) return null
        return openBoxBundle(envelope.copyOfRange(1, envelope.size), secret)
    }

    // --- AES-GCM -----------------------------------------------------------------------------

    fun aesGcmEncrypt(key: ByteArray, plain: ByteArray, nonce: ByteArray = randomBytes(12), aad: ByteArray? = null): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        aad?.let(cipher::updateAAD)
        return nonce + cipher.doFinal(plain)
    }

    fun aesGcmDecrypt(key: ByteArray, sealed: ByteArray, aad: ByteArray? = null): ByteArray? {
        if (sealed.size < 12 + 16) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            aad?.let(cipher::updateAAD)
            cipher.doFinal(sealed, 12, sealed.size - 12)
        } catch (_: AEADBadTagException) {
            null
        } catch (_: java.security.GeneralSecurityException) {
            null
        }
    }

    // --- Content signatures (XEdDSA) ---------------------------------------------------------

    /** Signs [message] with the box secret key [secret]; [contentVerify] checks it with its box public key. */
    fun contentSign(secret: ByteArray, message: ByteArray): ByteArray {
        val k = Edwards.scalar(X25519Clamp(secret))
        val e = Edwards.mul(k, Edwards.base)
        // The public key is the Edwards point with its sign bit cleared; the scalar follows it.
        val a = if (e.first.testBit(0)) Edwards.q - k.mod(Edwards.q) else k.mod(Edwards.q)
        val publicKey = Edwards.encode(e.second, false)
        val prefix = ByteArray(32) { 0xFF.toByte() }.also { it[0] = 0xFE.toByte() }
        val r = Edwards.scalar(sha512(prefix, Edwards.bytes(a), message, randomBytes(64))).mod(Edwards.q)
        val rPoint = Edwards.mul(r, Edwards.base)
        val encodedR = Edwards.encode(rPoint.second, rPoint.first.testBit(0))
        val h = Edwards.scalar(sha512(encodedR, publicKey, message)).mod(Edwards.q)
        return encodedR + Edwards.bytes((r + h * a).mod(Edwards.q))
    }

    fun contentVerify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val u = Edwards.scalar(publicKey.copyOf().also { it[31] = (it[31].toInt() and 0x7F).toByte() })
        if (u >= Edwards.p || (u + BigInteger.ONE).mod(Edwards.p).signum() == 0) return false
        // The Montgomery u of a box key maps to the Edwards y = (u - 1) / (u + 1).
        val y = ((u - BigInteger.ONE) * (u + BigInteger.ONE).modInverse(Edwards.p)).mod(Edwards.p)
        return ed25519Verify(Edwards.encode(y, false), message, signature)
    }

    @Suppress("FunctionName")
    private fun X25519Clamp(secret: ByteArray): ByteArray = secret.copyOf(32).also {
        it[0] = (it[0].toInt() and 248).toByte()
        it[31] = ((it[31].toInt() and 127) or 64).toByte()
    }

    /** Affine arithmetic on the Ed25519 curve, enough for XEdDSA signing. */
    private object Edwards {
        val p: BigInteger = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
        val q: BigInteger = BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")
        private val d = (BigInteger.valueOf(-121665) * BigInteger.valueOf(121666).modInverse(p)).mod(p)
        private val sqrtMinusOne = BigInteger.TWO.modPow((p - BigInteger.ONE) / BigInteger.valueOf(4), p)
        val base: Pair<BigInteger, BigInteger> = (BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(p) % p).let { y -> x(y) to y }

        private fun x(y: BigInteger): BigInteger {
            val xx = ((y * y - BigInteger.ONE) * (d * y * y + BigInteger.ONE).modInverse(p)).mod(p)
            var x = xx.modPow((p + BigInteger.valueOf(3)) / BigInteger.valueOf(8), p)
            if ((x * x - xx).mod(p).signum() != 0) x = (x * sqrtMinusOne).mod(p)
            return if (x.testBit(0)) p - x else x
        }

        private fun add(a: Pair<BigInteger, BigInteger>, b: Pair<BigInteger, BigInteger>): Pair<BigInteger, BigInteger> {
            val (x1, y1) = a
            val (x2, y2) = b
            val t = d * x1 * x2 * y1 * y2 % p
            val x3 = (x1 * y2 + y1 * x2) * (BigInteger.ONE + t).mod(p).modInverse(p)
            val y3 = (y1 * y2 + x1 * x2) * (BigInteger.ONE - t).mod(p).modInverse(p)
            return x3.mod(p) to y3.mod(p)
        }

        fun mul(k: BigInteger, point: Pair<BigInteger, BigInteger>): Pair<BigInteger, BigInteger> {
            var result = BigInteger.ZERO to BigInteger.ONE
            for (i in k.bitLength() - 1 downTo 0) {
                result = add(result, result)
                if (k.testBit(i)) result = add(result, point)
            }
            return result
        }

        /** Little-endian bytes as a number. */
        fun scalar(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

        fun bytes(n: BigInteger): ByteArray {
            val big = n.toByteArray().reversedArray()
            return ByteArray(32) { i -> if (i < big.size) big[i] else 0 }
        }

        fun encode(y: BigInteger, odd: Boolean): ByteArray = bytes(y).also {
            if (odd) it[31] = (it[31].toInt() or 0x80).toByte()
        }
    }
}
