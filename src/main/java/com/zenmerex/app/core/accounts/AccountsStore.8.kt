package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.accounts.ConnectedAccounts.Choice
import com.zenmerex.app.core.accounts.ConnectedAccounts.ExchangeKeys
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.net.HttpException
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class AccountsStore(
    private val now: () -> Long,
    private val api: Api,
    private val state: StateFlow<ConnectedAccounts.State>,
    private val usage: StateFlow<Map<String, ProviderUsage>>,
) {
    /** Server operations used by the store. */
    interface Api {
        suspend fun refreshProfile()
        suspend fun updateSettings(transform: (JsonObject) -> JsonObject)
        suspend fun putCredential(serviceId: String, profileId: String, body: JsonObject): JsonElement
        suspend fun deleteCredential(serviceId: String, profileId: String, revision: String, cleanupGroups: Boolean)
        suspend fun patchMember(serviceId: String, groupId: String, profileId: String, body: JsonObject): JsonElement
        suspend fun createGroup(serviceId: String, body: JsonObject): JsonElement
        suspend fun addMember(serviceId: String, groupId: String, body: JsonObject): JsonElement
        suspend fun group(serviceId: String, groupId: String): JsonElement
        suspend fun patchGroup(serviceId: String, groupId: String, body: JsonObject): JsonElement
        suspend fun switchChat(machineId: String, sessionId: String, agentId: String, bindings: JsonObject): JsonElement
        @Throws(HttpException::class, UnsupportedEncodingException::class)
        suspend fun usage(serviceId: String, profileId: String, agentId: String): ProviderUsage?
        suspend fun codexDeviceStart(publicKeyB64Url: String): JsonElement
        suspend fun codexDevicePoll(transactionId: String): JsonElement
        fun getMachineKey(): ByteArray
    }

    /** Whether switching this agent from [from] to [to] still needs the user's consent. */
    fun needsConsent(agentId: String, from: Choice, to: Choice): Boolean =
        from != to && ConnectedAccounts.pairKey(agentId, from, to) !in state.value.consents

    suspend fun consent(agentId: String, from: Choice, to: Choice) {
        api.updateSettings { s -> ConnectedAccounts.withConsent(s, agentId, from, to) }
    }

    /**
     * Rebinds an existing chat to [to]. The server's error code (or error text) is turned into
     * a readable message through [AccountLogin.errorText].
     */
    suspend fun switchChat(machineId: String, sessionId: String, agentId: String, to: Choice) {
        val result = call { api.switchChat(machineId, sessionId, agentId, ConnectedAccounts.bindings(agentId, to)) }
        // A missing "ok" alone is not a failure. Any "errorCode" fails the switch, even when "ok"
        // is true.
        if (result["ok"].getBool() == false || result["errorCode"].getStr() != null) {
            error(AccountLogin.errorText(
                result["errorCode"].getStr() ?: result["error"].getStr(),
                "Не удалось переключить аккаунт",
            ))
        }
    }

    /**
     * The ranked switch targets for this chat: the agent's choices minus the current one and
     * any group entry, with exhausted profiles (100% used) dropped; measured profiles first,
     * least-used first, never-measured profiles after them, native last.
     */
    fun switchTargets(agentId: String, current: Choice): List<Choice> {
        val accounts = state.value
        val usages = usage.value
        // Read once so every usedPct call in one ranking sees the same instant, and a profile
        // cannot become outdated partway through the sort.
        val nowMs = now()
        // null when the profile has no current measurement; 0.0 when measured without a percentage
        fun usedPct(choice: Choice): Double? =
            (choice as? Choice.Profile)
                ?.let { usages[ConnectedAccounts.profileKey(it.service.id, it.profileId)] }
                ?.takeUnless { it.outdated(nowMs) }
                ?.let { it.worst(nowMs)?.usedPct ?: 0.0 }
        // Unmeasured profiles count as 0% in the exhaustion filter, so they are never dropped.
        // Example: A at 40%, B unmeasured, C at 10%, D at 100% and Native rank as C, A, B, Native,
        // with D removed.
        return accounts.choices(agentId)
            .filter { it != current && it !is Choice.Group }
            .filter { (usedPct(it) ?: 0.0) < 100.0 }
            .sortedWith(compareBy(
                { when { it == Choice.Native -> 2; usedPct(it) == null -> 1; else -> 0 } },  // measured first, native last
                { usedPct(it) ?: 0.0 },                     // least-used first
            ))
    }

    /** Runs [block], rethrowing an [HttpException] as an error with a readable message. */
    private suspend fun <T> call(block: suspend () -> T): T =
        try { block() } catch (e: HttpException) {
            // runCatching turns a body that is not valid JSON into null rather than a second
            // exception, so the original HttpException still becomes the cause.
            val body = runCatching { hJson.parseToJsonElement(e.body) }.getOrNull()
            throw IllegalStateException(
                AccountLogin.errorText(
                    code = body["error"].getStr(),
                    fallback = if (e.code >= 500) "Сервер не ответил — попробуйте позже" else "Не получилось",
                    providerStatus = body["providerStatus"].getLong()?.toInt(),
                ),
                e,
            )
        }

    data class CodexDevice(
        val transactionId: String,
        val userCode: String,
        val verificationUrl: String,
        val intervalMs: Long,
        internal val keys: ExchangeKeys,
    )
}
