package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.HttpException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Добавление устройства по QR-приглашению: формат приглашения, проверка
 * подлинности запроса и код подтверждения.
 */
object DevicePairing {

    /**
     * 5 minutes in milliseconds (300 000).
     */
    const val SCREEN_MS = 5 * 60_000L

    /** Страница, на которую ведёт [Invite.webLink]. */
    const val START_PAGE = "https://pairing.example/updates/start"

    /**
     * 30 minutes in milliseconds (1 800 000).
     */
    const val EMBEDDED_MS = 30 * 60_000L

    private const val GONE = "QR устарел — на устройстве, где вы вошли, откройте " +
        "«Присоединить устройство» заново"

    /** Схема ссылки приглашения для приложения; приглашение идёт во фрагменте. */
    private const val PREFIX = "zenmerex://pair?v=1#"
    /**
     * The fragment parameter name that holds the invite in a web link.
     */
    private const val WEB_KEY = "pair="

    /** 32 байта в base64url, без дополнения `=`. */
    private val KEY = Regex("""[A-Za-z0-9_-]{43}""")

    /**
     * An opaque id of 1 to 128 base64url characters.
     */
    private val ID = Regex("""[A-Za-z0-9_-]{1,128}""")

    /** Точный набор ключей приглашения: лишний или недостающий ключ — не приглашение. */
    private val INVITE_KEYS = setOf("v", "server", "pair", "secret", "mk", "exp")

    /** Префикс доказательства в метке устройства: `ha1:<base64url hmac-sha256>`. */
    private const val PROOF = "ha1:"

    private val IPV4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

    /**
     * Приглашение, которое вошедшее устройство показывает новому.
     *
     * - [expiresAt]: конец окна, полученный от сервера.
     * - [mk]: случайный ключ, из которого считаются доказательство и код подтверждения.
     */
    data class Invite(
        override val serverUrl: String,
        override val pairId: String,
        override val secret: String,
        override val expiresAt: Long,
        val mk: String,
    ) : ContourPairing.Target {

        /** Ссылка для приложения. */
        fun link(): String = PREFIX + payload()

        /** Ссылка на [START_PAGE] с приглашением во фрагменте. */
        fun webLink(): String = START_PAGE + "#" + WEB_KEY + payload()

        private fun payload(): String = B64.encUrl(buildJsonObject {
            put("v", 1)
            put("server", serverUrl)
            put("pair", pairId)
            put("secret", secret)
            put("mk", mk)
            put("exp", expiresAt)
        }.toString().encodeToByteArray())
    }

    /** Результат сверки запроса с приглашением. */
    sealed interface Request {
        /** Доказательство сошлось: [name] — имя устройства, [code] — код подтверждения. */
        data class Genuine(
            val requested: ContourPairing.Status.Requested,
            val name: String,
            val code: String,
        ) : Request

        /** Доказательство в метке запроса не совпало с ожидаемым. */
        data object Forged : Request
    }

    /** Сторона вошедшего устройства: создаёт приглашение, подтверждает или отменяет запрос. */
    class Offer(private val creds: Credentials) {
        /**
         * mk is made on this device and travels only inside the invite, never through
         * startPairing.
         */
        suspend fun start(): Invite {
            val (pairId, secret, expiresAt) = ContourPairing.startPairing(creds)
            return Invite(
                serverUrl = creds.serverUrl,
                pairId = pairId,
                secret = secret,
                expiresAt = expiresAt,
                mk = B64.encUrl(Crypto.randomBytes(32)),
            )
        }

        @Throws(HttpException::class, UnsupportedEncodingException::class)
        suspend fun status(invite: Invite): ContourPairing.Status = ContourPairing.pairingStatus(creds, invite)

        suspend fun approve(invite: Invite, request: Request.Genuine) {
            ContourPairing.approvePairing(creds, invite, request.requested)
        }

        suspend fun cancel(invite: Invite) {
            ContourPairing.cancelPairing(creds, invite)
        }
    }

    /** Сторона нового устройства: отправляет запрос по приглашению и ждёт подтверждения. */
    class NewDevice(
        private val invite: Invite,
        private val deviceLabel: String,
    ) {
        suspend fun run(onStep: (ContourPairing.PhoneJoin.Step) -> Unit): Credentials? =
            if (System.currentTimeMillis() > invite.expiresAt) {
                fail(onStep, GONE)
            } else {
                onStep(ContourPairing.PhoneJoin.Step.Finding)
                // Метка запроса несёт доказательство знания `mk` для открытого ключа.
                val join = ContourPairing.Join(invite, deviceLabel) { key ->
                    proofLabel(invite, key, deviceLabel)
                }

                // A gone pairing gets the same message as an expired invite. Other errors show
                // their own message when they have one.
                try { join.request() } catch (gone: ContourPairing.PairingGone) {
                    return fail(onStep, GONE)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Exception) {
                    return fail(onStep, t.message ?: "Устройство не приняло запрос")
                }

                // The confirmation code is shown only after the request is accepted, so the user
                // can compare it with the code on the signed-in device.
                onStep(ContourPairing.PhoneJoin.Step.Confirm(code(invite, join.publicKeyB64)))
                join.await().also {
                    // A null from await means no approval; fail reports it, and the result stays
                    // null.
                    if (it == null) {
                        fail(onStep, "На устройстве, где вы вошли, не подтвердили подключение за 10 минут")
                    }
                }
            }

        /**
         * The return type is Nothing? so that callers can return null directly.
         */
        private fun fail(onStep: (ContourPairing.PhoneJoin.Step) -> Unit, message: String): Nothing? {
            onStep(ContourPairing.PhoneJoin.Step.Failed(message))
            return null
        }
    }

    /**
     * Разбирает ссылку приглашения: схему приложения или веб-страницу с `pair=`
     * во фрагменте. При любой ошибке возвращает null.
     */
    fun parse(text: String): Invite? = try {
        val link = text.trim()
        val media = when {
            link.startsWith(PREFIX) -> link.removePrefix(PREFIX)
            link.startsWith("https://") && '#' in link ->
                link.substringAfter('#').split('&')
                    .firstOrNull { it.startsWith(WEB_KEY) }?.removePrefix(WEB_KEY)
            else -> return null
        } ?: return null

        val bytes = B64.decUrl(media).decodeToString()

        val src = HJson.parseToJsonElement(bytes) as JsonObject
        // The key set must match exactly; an extra or missing key rejects the invite.
        if (src.keys != INVITE_KEYS) return null
        if ((src["v"] as? JsonPrimitive)?.longOrNull != 1L) return null

        val server = src.str("server") ?: return null
        if (!serverOrigin(server)) return null

        val pair = src.str("pair") ?: return null
        if (!ID.matches(pair)) return null

        val secret = src.str("secret") ?: return null
        if (!KEY.matches(secret)) return null

        val mk = src.str("mk") ?: return null
        if (!KEY.matches(mk)) return null

        val expiresAt = (src["exp"] as? JsonPrimitive)?.longOrNull ?: return null
        // exp must be a positive number.
        if (expiresAt <= 0) return null

        Invite(server, pair, secret, expiresAt, mk)
    } catch (_: Throwable) {
        null
    }

    private fun JsonObject.str(key: String): String? {
        val p = this[key] as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    /**
     * Допускает только origin без пути, запроса, фрагмента и userinfo:
     * https, либо http для локальных адресов.
     */
    fun serverOrigin(text: String): Boolean = try {
        when {
            text.length > 200 || text.any { it.isWhitespace() } -> false
            text.endsWith("/") -> false
            else -> {
                val uri = URI(text)
                val host = uri.host ?: return false
                // The host is lowercased so that "LOCALHOST" passes the local check.
                val allowedOrigin = uri.scheme == "https" || (uri.scheme == "http" && localHost(host.lowercase()))
                allowedOrigin && uri.rawQuery == null && uri.rawFragment == null &&
                    uri.rawUserInfo == null && uri.rawPath.isNullOrEmpty()
            }
        }
    } catch (_: Throwable) {
        false
    }

    private fun localHost(host: String): Boolean = when {
        host == "localhost" || host == "[::1]" -> true
        else -> {
            // The IPv4-mapped form "[::ffff:a.b.c.d]" is reduced to a dotted quad before matching.
            val v4 = IPV4.matchEntire(host.removePrefix("[::ffff:").removeSuffix("]")) ?: return false
            val o = v4.groupValues.drop(1).map { it.toInt() }
            // The regex allows up to three digits per octet, so values like 300 are rejected here.
            if (o.any { it > 255 }) {
                false
            } else {
                val (a, b) = o
                // Accept loopback 127/8 and the private ranges 10/8, 192.168/16 and 172.16/12.
                a == 127 || a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
            }
        }
    }

    /** HMAC-SHA256 по ключу `mk` над назначением и открытым ключом устройства. */
    private fun mac(mk: String, what: String, publicKeyB64: String): ByteArray = Crypto.hmacSha256(
        B64.decUrl(mk),
        (TRANSCRIPT + what + '\n' + publicKeyB64).encodeToByteArray(),
    )

    /** Метка устройства: доказательство и имя через пробел. */
    fun proofLabel(invite: Invite, publicKeyB64: String, name: String): String =
        PROOF + B64.encUrl(mac(invite.mk, "proof", publicKeyB64)) + " " + name

    /** Шестизначный код подтверждения из MAC, в виде «123 456». */
    fun code(invite: Invite, publicKeyB64: String): String {
        // Read the first four MAC bytes big-endian as an unsigned value from 0 to 2^32-1. For
        // example, bytes 00 01 E2 40 give 123456, which is shown as "123 456".
        val d = mac(invite.mk, "code", publicKeyB64)
        val n = ((d[0].toLong() and 0xff) shl 24) or ((d[1].toLong() and 0xff) shl 16) or
            ((d[2].toLong() and 0xff) shl 8) or (d[3].toLong() and 0xff)
        // Take the value modulo one million and pad it with leading zeros, so 42 becomes "000042".
        val six = (n % 1_000_000).toString().padStart(6, '0')
        return "${six.substring(0, 3)} ${six.substring(3)}"
    }

    /**
     * Сверяет доказательство в метке запроса с приглашением; имя и код
     * получает только подлинный запрос.
     */
    fun check(invite: Invite, requested: ContourPairing.Status.Requested): Request {
        val label = requested.deviceLabel ?: ""
        // The proof runs up to the first space, and everything after that space is the name.
        val given = label.substringBefore(' ')
        val want = PROOF + B64.encUrl(mac(invite.mk, "proof", requested.publicKey))
        // Compare in constant time. An empty or missing label never matches, because want always
        // begins with PROOF.
        return if (!MessageDigest.isEqual(given.encodeToByteArray(), want.encodeToByteArray())) {
            Request.Forged
        } else {
            val name = label.substringAfter(' ', "").trim()
            // A blank or missing name falls back to a default, and the code is computed only for a
            // matching proof.
            Request.Genuine(requested, name.ifBlank { "Новое устройство" }, code(invite, requested.publicKey))
        }
    }

    private const val TRANSCRIPT = "zenmerex-pair/1\n"
}
