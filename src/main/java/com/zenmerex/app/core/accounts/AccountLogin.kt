package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Credential records for a connected account (an API key or a finished OAuth sign-in), the body
 * the relay keeps for them (sealed under the account's machine key, so the relay never reads
 * them), the plausibility check of a pasted key and readable texts for the server's error codes.
 */
object AccountLogin {
    /** Why [key] cannot be a key of [service]; null when it looks like one. */
    fun keyProblem(service: AccountService, key: String): String? {
        val k = key.trim()
        val prefix = when (service) {
            AccountService.Anthropic -> "sk-ant-"
            AccountService.OpenAi -> "sk-"
            else -> ""
        }
        return when {
            k.isEmpty() -> "Вставьте ключ"
            k.any(Char::isWhitespace) -> "В ключе не бывает пробелов — проверьте, что скопирован он один"
            !k.startsWith(prefix) -> "Это не похоже на ${service.kindTitle.lowercase()}: он начинается с «$prefix»"
            k.length < prefix.length + 20 -> "Ключ слишком короткий — скопируйте его целиком"
            else -> null
        }
    }

    /** The record of an API key for profile [profileId]. */
    fun keyRecord(service: AccountService, profileId: String, key: String, now: Long): JsonObject = buildJsonObject {
        put("serviceId", service.id)
        put("profileId", profileId)
        put("kind", "token")
        put("apiKey", key.trim())
        put("createdAt", now)
    }

    /** The record of a finished OAuth sign-in: the provider's bundle ([signIn]) under its `oauth` key. */
    fun oauthRecord(service: AccountService, profileId: String, signIn: JsonObject, now: Long): JsonObject = buildJsonObject {
        put("serviceId", service.id)
        put("profileId", profileId)
        put("kind", "oauth")
        put("oauth", signIn["oauth"] ?: signIn)
        put("createdAt", now)
    }

    /**
     * The body sent to the relay: the record sealed under [machineKey], its kind and provider email
     * in the clear for the list, and [expectedRevision] for a reconnect. Blank fields are refused
     * unless [allowBlank].
     */
    fun credentialBody(record: JsonObject, machineKey: ByteArray, expectedRevision: String?, allowBlank: Boolean): JsonObject {
        if (!allowBlank) {
            val blank = record.entries.firstOrNull { (it.value as? JsonPrimitive)?.let { p -> p.isString && p.content.isBlank() } == true }
            require(blank == null) { "Пустое поле «${blank?.key}» в учётных данных" }
        }
        val nonce = Crypto.randomBytes(24)
        val sealed = Crypto.secretboxSeal(hJson.encodeToString(JsonObject.serializer(), record).encodeToByteArray(), nonce, machineKey)
        return buildJsonObject {
            put("kind", record["kind"] ?: JsonPrimitive("token"))
            (record["oauth"] as? JsonObject)?.get("providerEmail")?.let { put("providerEmail", it) }
            put("sealed", B64.encUrl(nonce + sealed))
            if (expectedRevision != null) put("expectedRevision", expectedRevision)
        }
    }

    /** A readable text for the server's error [code] (and the provider's HTTP status); [fallback] otherwise. */
    fun errorText(code: String?, fallback: String, providerStatus: Int? = null): String = when (code) {
        "revision-mismatch", "revision_mismatch" -> "Аккаунт изменился на другом устройстве — обновите список"
        "generation-mismatch", "generation_mismatch" -> "Очередь аккаунтов изменилась — попробуйте ещё раз"
        "invalid_key", "invalid-key", "unauthorized" -> "Провайдер не принял ключ"
        "expired_token", "expired" -> "Код устарел — нажмите «Перезапустить вход»"
        "not-found", "not_found" -> "Аккаунт не найден"
        "needs_reauth" -> "Нужно войти в аккаунт заново"
        "consent_required" -> "Нужно согласие на переключение аккаунта"
        else -> when (providerStatus) {
            401, 403 -> "Провайдер отказал в доступе"
            429 -> "Провайдер ограничил запросы — попробуйте позже"
            null -> code?.let { "$fallback ($it)" } ?: fallback
            else -> "$fallback (провайдер ответил $providerStatus)"
        }
    }
}
