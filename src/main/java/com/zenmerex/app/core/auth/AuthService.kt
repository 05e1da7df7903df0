/*
 * Handles account login and device linking against a server. A 32-byte account secret is turned
 * into an ed25519 signature over a random challenge, and the server returns a token. When the
 * server advertises content keys, a signed box public key derived from the same secret is sent
 * along with it. createAccount reuses loginWithSecret with a fresh secret. parseLink and
 * approveLink let a signed-in device hand its machine key to another device, sealed to that
 * device's public key. AppLinkRequest runs the reverse flow: call register first, then await,
 * which polls the status, claims the request and opens the sealed key.
 */
package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Вход, регистрация и привязка устройств по протоколу Happier.
 */
object AuthService {

    private val CONTENT_KEY_BINDING_PREFIX = "".encodeToByteArray()

    /** normalizeServerUrl — trim, без схемы подставляем https://. */
    fun normalizeServerUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd(*charArrayOf())
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
        return ServerMove.current(withScheme)
    }

    /**
     * По 32-байтному секрету аккаунта получаем токен: подписываем случайный
     * challenge ключом ed25519, выведенным из секрета.
     */
    suspend fun loginWithSecret(serverUrl: String, secret: ByteArray, invite: String? = null): Credentials {
        // Any failure to fetch or parse the features endpoint yields null. contentKeysEnabled then
        // becomes false and login goes ahead without the content key fields.
        val features = try {
            Http.request("GET", "$serverUrl/v1/features", null).jsonObject
        } catch (_: Throwable) { null }
        val challenge = Crypto.randomBytes(32)
        val signature = Crypto.ed25519Sign(secret, challenge)
        val publicKey = Crypto.ed25519PublicKey(secret)
        // machineKey is derived from the same secret as the signing key. It is used both as the
        // box secret for contentPublicKey and as the key stored in the returned Credentials.
        val machineKey = AccountKeys.machineKeyFromSecret(secret)

        // This is true only when the value at features.sharing.contentKeys.enabled parses as
        // boolean true; a missing level leaves it false.
        val contentKeysEnabled = features
            ?.get("features")?.jsonObject
            ?.get("sharing")?.jsonObject
            ?.get("contentKeys")?.jsonObject
            ?.get("enabled")?.jsonPrimitive?.booleanOrNull == true

        val res = Http.request("POST", "$serverUrl/v1/auth", null, buildJsonObject {
            put("challenge", B64.enc(challenge))
            put("signature", B64.enc(signature))
            put("publicKey", B64.enc(publicKey))
            if (invite != null) put("invite", invite.trim())
            if (contentKeysEnabled) {
                // Публичный ключ для контента, подписанный ключом аккаунта.
                val contentPublicKey = Crypto.boxPublicKey(machineKey)
                // The signature covers the prefix bytes followed by the box public key. This ties
                // the content key to the account's ed25519 key.
                val binding = CONTENT_KEY_BINDING_PREFIX + contentPublicKey
                put("contentPublicKey", B64.enc(contentPublicKey))
                put("contentPublicKeySig", B64.enc(Crypto.ed25519Sign(secret, binding)))
            }
        }).jsonObject
        // A missing or JSON-null token throws IllegalStateException through error().
        val token = res["token"]?.jsonPrimitive?.contentOrNull
            ?: error("Сервер не дал доступ")
        // The request sends the public key with B64.enc, but Credentials keeps the URL-safe form.
        // "secret" here contrasts with the "app" value set in AppLinkRequest.finish.
        return Credentials(serverUrl, token, machineKey, "secret", B64.encUrl(publicKey))
    }

    /**
     * Регистрация: новый случайный секрет и вход с ним через [loginWithSecret];
     * секрет возвращается вместе с учётными данными.
     */
    suspend fun createAccount(serverUrl: String, invite: String?): Pair<Credentials, ByteArray> {
        // The secret is returned only if login succeeds; if loginWithSecret throws, the caller
        // gets the exception and never sees the secret.
        val secret = Crypto.randomBytes(32)
        val credentials = loginWithSecret(serverUrl, secret, invite)
        return credentials to secret
    }

    /** Текст ошибки регистрации для пользователя — по `errorCode` сервера, иначе message. */
    fun signUpError(error: Throwable): String = when ((error as? HttpException)?.errorCode) {
        "invite-used" -> "Это приглашение уже использовано — попросите новое."
        "invite-invalid" -> "Такого кода приглашения нет — проверьте его или попросите новый."
        "invite-expired" -> "Срок приглашения истёк — попросите новое."
        "signup-disabled" -> "На этом сервере аккаунт создаётся только по приглашению."
        else -> error.message ?: "Не удалось создать аккаунт"
    }

    /** happier://terminal?key=<b64url>&server=<url-encoded>; без параметров ключом считается весь query. */
    fun parseLink(raw: String): LinkTarget? {
        val url = raw.trim()
        if (!url.startsWith("happier://terminal")) return null
        // A link with no '?' gives an empty query and is rejected.
        val query = url.substringAfter('?', "")
        if (query.isEmpty()) return null
        // Parts with no '=' or a leading '=' are dropped. Only values are URL-decoded, and when a
        // key repeats, toMap keeps the last value.
        val params = query.split('&').mapNotNull { part ->
            val i = part.indexOf('=')
            if (i > 0) part.substring(0, i) to URLDecoder.decode(part.substring(i + 1), "UTF-8") else null
        }.toMap()
        val key = params["key"] ?: if (query.contains('=') || query.contains('&')) null else query
        // runCatching is inline, so the inner return exits parseLink itself. Undecodable input, or
        // a key of any length other than 32 bytes, yields null.
        val publicKey = runCatching { B64.decUrl(key ?: return null) }.getOrNull()
        if (publicKey == null || publicKey.size != 32) return null
        // A server value without an http or https scheme is dropped to null rather than rejecting
        // the link.
        val server = params["server"]?.takeIf { it.startsWith("http://") || it.startsWith("https://") }?.trimEnd(*charArrayOf())
        return LinkTarget(publicKey, server)
    }

    enum class ApproveResult { Approved, AlreadyUsed, Expired }

    /** Разобранная ссылка: публичный ключ устройства и, если указан, адрес сервера. */
    class LinkTarget(val publicKey: ByteArray, val serverUrl: String?)

    /**
     * Одобряет запрос на вход другого устройства: отправляет ему machineKey,
     * запечатанный его публичным ключом.
     */
    suspend fun approveLink(creds: Credentials, target: LinkTarget): ApproveResult {
        val publicKeyB64 = B64.enc(target.publicKey)
        /**
         * Standard base64 can contain '+', '/' and '=', so it is URL-encoded for the query string.
         */
        val probe = Http.request("GET", "${creds.serverUrl}/v1/auth/request/status?publicKey=${URLEncoder.encode(publicKeyB64, "UTF-8")}", null).jsonObject
        /**
         * Any other status, including a missing one, continues to the version check and approval.
         */
        when (probe["status"]?.jsonPrimitive?.contentOrNull) {
            "not_found" -> return ApproveResult.Expired
            "authorized" -> return ApproveResult.AlreadyUsed
        }
        /**
         * If supportsV2 is not true, check throws IllegalStateException and nothing is posted.
         */
        check(probe["supportsV2"]?.jsonPrimitive?.booleanOrNull == true) {
            "Это устройство просит старый формат ключа — обновите его"
        }

        Http.request("POST", "${creds.serverUrl}/v1/auth/response", creds.token, buildJsonObject {
            put("publicKey", publicKeyB64)
            put("response", B64.enc(linkResponse(creds.machineKey, target.publicKey)))
        })
        return ApproveResult.Approved
    }

    /**
     * Обратный путь: приложение само генерирует пару ключей и показывает ссылку.
     * [register] создаёт запрос, [await] ждёт, пока его одобрят в Happier.
     */
    class AppLinkRequest(val serverUrl: String) {
        /**
         * Each instance has its own key pair and claim secret, so a new AppLinkRequest needs a new
         * register call.
         */
        private val secret = Crypto.randomBytes(32)
        private val publicKey = Crypto.boxPublicKey(secret)
        // Сервер получает только хеш claim secret, сам секрет предъявляется при claim.
        private val claimSecret = Crypto.randomBytes(32)
        val publicKeyB64: String = B64.enc(publicKey)
        /** Ссылка happier://terminal с нашим ключом и адресом сервера. */
        val deepLink: String
            get() = "happier://terminal?key=${B64.encUrl(publicKey)}&server=${URLEncoder.encode(serverUrl, "UTF-8")}"

        internal fun open(response: ByteArray): ByteArray? = Crypto.openBoxBundle(response, secret)

        suspend fun register() {
            try {
                Http.request("POST", "$serverUrl/v1/auth/request", null, buildJsonObject {
                    put("publicKey", publicKeyB64)
                    put("supportsV2", true)
                    // The hash is SHA-256 of claimSecret in URL-safe base64; the claim in await
                    // sends the raw secret.
                    put("claimSecretHash", B64.encUrl(Crypto.sha256(claimSecret)))
                })
            } catch (error: HttpException) {
                // Only a 400 triggers the retry without the hash. Other HTTP codes and non-HTTP
                // exceptions propagate to the caller.
                if (error.code != 400) throw error
                // На 400 повторяем запрос без claimSecretHash.
                Http.request("POST", "$serverUrl/v1/auth/request", null, buildJsonObject {
                    put("publicKey", publicKeyB64)
                    put("supportsV2", true)
                })
            }
        }

        /**
         * `null`, если за [timeoutMs] так и не одобрили или запрос пропал с сервера.
         */
        suspend fun await(timeoutMs: Long = 600_000): Credentials? {
            // The default of 600000 ms is ten minutes of wall-clock time. With the 1500 ms delay
            // that allows at most about 400 polls, fewer when requests are slow.
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < timeoutMs) {
                // Any error during polling becomes a null status, so transient failures keep the
                // loop going instead of ending it.
                val status = runCatching {
                    Http.request("GET", "$serverUrl/v1/auth/request/status?publicKey=${URLEncoder.encode(publicKeyB64, "UTF-8")}", null).jsonObject
                        .get("status")?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                if (status == "not_found") return null
                if (status == "authorized") {
                    // Сначала claim с секретом; при ошибке — повторная регистрация запроса без него.
                    val claimed = runCatching {
                        Http.request("POST", "$serverUrl/v1/auth/request/claim", null, buildJsonObject {
                            put("publicKey", publicKeyB64)
                            put("claimSecret", B64.encUrl(claimSecret))
                        }).jsonObject
                    }.getOrElse {
                        Http.request("POST", "$serverUrl/v1/auth/request", null, buildJsonObject {
                            put("publicKey", publicKeyB64)
                            put("supportsV2", true)
                        }).jsonObject
                    }
                    // When finish returns null, polling resumes after the delay.
                    finish(claimed)?.let { return it }
                }
                delay(1500)
            }
            return null
        }

        private fun finish(res: JsonObject): Credentials? {
            // A missing state, token or response returns null, so await keeps polling.
            if (res["state"]?.jsonPrimitive?.contentOrNull != "authorized") return null
            val token = res["token"]?.jsonPrimitive?.contentOrNull ?: return null
            val sealedResponse = res["response"]?.jsonPrimitive?.contentOrNull ?: return null
            // A response that fails to decrypt throws, which ends await with an exception rather
            // than null.
            val plain = Crypto.openBoxBundle(B64.dec(sealedResponse), secret)
                ?: error("Не удалось расшифровать ответ Happier")
            // A 33-byte plaintext with a leading 0x00 is the linkResponse format, where bytes 1 to
            // 32 are the machine key itself. A bare 32-byte plaintext is treated as an account
            // secret and derived as in loginWithSecret.
            val machineKey = when {
                plain.size == 33 && plain[0] == 0.toByte() -> plain.copyOfRange(1, 33)
                plain.size == 32 -> AccountKeys.machineKeyFromSecret(plain)
                else -> error("Неизвестный формат ключа")
            }
            return Credentials(serverUrl, token, machineKey, "app")
        }
    }

    /** Ответ устройству: `[0x00] + machineKey`, запечатанный его ключом. */
    fun linkResponse(machineKey: ByteArray, computerPublicKey: ByteArray): ByteArray {
        // The 0x00 tag makes the plaintext 33 bytes, which is the case AppLinkRequest.finish
        // recognises.
        val connectedService = byteArrayOf(0x00) + machineKey
        return Crypto.sealBoxBundle(connectedService, computerPublicKey)
    }

}
