package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

class AccountsStore(
    private val api: Api,
    private val state: StateFlow<ConnectedAccounts.State>,
) {
    /**
     * Volatile so a reset written by one coroutine thread is seen by others.
     */
    @Volatile
    private var usageAt: Long = 0L

    /**
     * Записать учётные данные на сервер под id профиля (для нового входа — по email провайдера)
     * и добавить аккаунт. [reconnect] сохраняет прежний id профиля и revision.
     */
    private suspend fun store(
        service: AccountService,
        record: (profileId: String) -> JsonObject,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        val ids = state.value.accounts.filter { it.service == service }.map { it.profileId }
        val id = reconnect?.profileId ?: ConnectedAccounts.newProfileId(service, ids, null)
        val blob = record(id)
        val email = blob["oauth"].get("providerEmail").str
        // A new login first gets a placeholder id. If the record carries a provider email, the id
        // is derived from that email instead, checked against the same service's ids. A reconnect
        // keeps its existing id.
        val target = if (reconnect == null && email != null) ConnectedAccounts.newProfileId(service, ids, email) else id
        // The record embeds the profile id, so it is rebuilt only when the target id differs from
        // the placeholder.
        val data = if (target == id) blob else record(target)
        // Only a reconnect sends the expected revision and allows blank fields; a new login sends
        // no revision.
        val body = AccountLogin.credentialBody(data, api.machineKey, expectedRevision = reconnect?.revision, allowBlank = reconnect != null)
        call { api.putCredential(service.id, target, body) }
    return adopted(service, target, label, watchOnly, reconnect)
    }

    /** Добавить уже выполненный вход в список аккаунтов без записи учётных данных. */
    suspend fun adoptSignedIn(
        service: AccountService,
        profileId: String,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount? = null,
    ): ConnectedAccount = adopted(service, profileId, label, watchOnly, reconnect)

    fun newProfileId(service: AccountService): String {
        val ids = state.value.accounts.filter { it.service == service }.map { it.profileId }.toSet()
        // Draws ids until one is not already used by this service.
        while (true) {
            val id = ConnectedAccounts.newComputerProfileId()
            if (id !in ids) return id
        }
    }

    private suspend fun adopted(
        service: AccountService,
        target: String,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        // Повторный вход не меняет настройки пользователя.
        if (reconnect == null) {
            api.updateSettings { settings ->
                val named = label?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { ConnectedAccounts.withLabel(settings, service.id, target, it) } ?: settings
                if (watchOnly) ConnectedAccounts.withWatchOnly(named, service.id, target, true) else named
            }
        }
        refresh()
        // If the refreshed state does not list the account yet, a local entry marked connected is
        // returned instead.
        val fresh = state.value.find(service.id, target)
            ?: ConnectedAccount(service, target, label, enabled = null, softCooldown = null, status = "connected", message = null, watchOnly = watchOnly)
        // Only new accounts that are not watch-only join the auto group, and only when auto-switch
        // is on for the agent.
        if (reconnect == null && !watchOnly && state.value.autoSwitch(service.agentId)) {
            syncAutoGroupAfterAccountChange(service.agentId)
        }
        usageAt = 0 // сбросить отметку времени usage
        return fresh
    }

    /** Codex: начать device-вход — вернуть адрес/код, которые актёр показывает пользователю. */
    suspend fun startCodex(): CodexDevice {
        val keys = ConnectedAccounts.ExchangeKeys()
        val json = call { api.codexDeviceStart(keys.publicKeyB64Url) }
        val transaction = json.get("transactionId").str
            ?: json.get("deviceAuthId").str // запасное имя поля
            ?: throw IllegalStateException("Сервер не начал вход")
        val userCode = json.get("userCode").str ?: throw IllegalStateException("Сервер не дал код")
        // A fixed default URL is used when the server omits one.
        val url = json.get("verificationUrl").str ?: "https://auth.openai.com/codex/device"
        // The poll interval defaults to 5 s and is clamped to 1–30 s, so 500 becomes 1000 and
        // 60000 becomes 30000.
        val intervalMs = (json.get("intervalMs").long ?: 5_000L).coerceIn(1_000L, 30_000L)
        return CodexDevice(transaction, userCode, url, intervalMs, keys)
    }

    suspend fun finishCodex(
        d: CodexDevice,
        label: String,
        watchOnly: Boolean,
        reconnect: ConnectedAccount? = null,
    ): ConnectedAccount = finishCodex(d, { label }, { watchOnly }, reconnect)
}
