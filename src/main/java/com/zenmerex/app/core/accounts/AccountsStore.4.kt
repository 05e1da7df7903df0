package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class AccountsStore(
    private val state: StateFlow<ConnectedAccounts.State>,
    private val profile: StateFlow<JsonElement?>,
    private val now: () -> Long,
    private val api: Api,
) {
    /// Завершение Codex-входа: опрос до успеха или до истечения кода (15 минут).
    suspend fun finishCodex(
        d: CodexDevice,
        sProvider: () -> String,
        watchOnly: () -> Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        // The code expires 15 minutes from the start of polling: 15 × 60,000 = 900,000 ms.
        val deadline = now() + 15 * 60_000L
        // The first pause uses the device interval as given. Only later pauses are clamped to 1–30
        // s.
        var wait = d.intervalMs
        while (true) {
            // The deadline is checked before the pause, so the last poll can land up to one pause
            // after it.
            if (now() >= deadline) throw IllegalStateException("Код устарел — нажмите «Перезапустить вход»")
            delay(wait)
            val r = call { api.codexDevicePoll(d.transactionId) }
            if (r["status"]?.str == "success") {
                val bundleRaw = r["bundle"]?.str
                // A missing bundle and a bundle that cannot be opened raise the same error.
                val record = bundleRaw?.let { d.keys.open(it) }
                    ?: throw IllegalStateException("Не удалось прочитать ответ входа — нажмите «Перезапустить вход»")
                val now = now()
                val service = AccountService.codex
                return store(service, { AccountLogin.oauthRecord(service, it, record, now) },
                    sProvider(), watchOnly(), reconnect)
            }
            // Сервер может подсказать паузу; иначе — интервал устройства, в пределах 1–30 с.
            wait = (r["retryAfterMs"]?.long ?: d.intervalMs).coerceIn(1_000L, 30_000L)
        }
    }

    /// Добавление учётки по ключу. Неправдоподобный ключ отклоняется здесь.
    suspend fun addKey(service: AccountService, key: String, scope: String, watchOnly: Boolean,
        reconnect: ConnectedAccount? = null): ConnectedAccount {
        // A rejected key throws before anything is stored.
        AccountLogin.keyProblem(service, key)?.let { throw IllegalArgumentException(it) }
        val now = now()
        return store(service, { AccountLogin.keyRecord(service, it, key, now) }, scope, watchOnly, reconnect)
    }

    suspend fun rename(account: ConnectedAccount, label: String) {
        api.updateSettings { ConnectedAccounts.withLabel(it, account.service.id, account.profileId, label) }
    }

    /// Дефолт агента. При включённом автосвитче выбор подписочной учётки делает её профилем
    /// по умолчанию своего сервиса, а агент остаётся на авто-группе. Иначе автосвитч
    /// выключается и дефолт пишется как есть.
    suspend fun setDefault(agentId: String, choice: ConnectedAccounts.Choice) {
        val autoSwitch = state.value.autoSwitch(agentId)
        // The conflict only applies when auto-switch is on and a subscription profile is chosen.
        // Every other case takes the else branch.
        val conflictAutoSwitch = autoSwitch &&
            choice is ConnectedAccounts.Choice.Profile && choice.service.subscription
        if (conflictAutoSwitch) {
            api.updateSettings { json ->
                val profile = choice as ConnectedAccounts.Choice.Profile
                val obj = json["connectedServicesDefaultProfileByServiceId"]?.obj
                // If no map exists yet, it starts empty. An existing entry for this service is
                // replaced.
                val mutable = (obj ?: JsonObject(emptyMap())).toMutableMap()
                mutable[profile.service.id] = JsonPrimitive(profile.profileId)
                val newChoice = ConnectedAccounts.Choice.Group(profile.service, "zenmerex-auto")
                json.with("connectedServicesDefaultProfileByServiceId", JsonObject(mutable))
                    .let { ConnectedAccounts.withDefault(it, agentId, newChoice) }
            }
            // This runs after the settings write, so the regroup sees the new per-service default.
            syncAutoGroupAfterAccountChange(agentId)
        } else {
            // Auto-switch is turned off before the explicit default is written.
            if (autoSwitch) setAutoSwitch(agentId, on = false)
            api.updateSettings { ConnectedAccounts.withDefault(it, agentId, choice) }
        }
    }

    /// Режим «только наблюдение». Если учётка была дефолтом агента, дефолт возвращается
    /// на родную авторизацию; при автосвитче авто-группа пересобирается.
    suspend fun setWatchOnly(account: ConnectedAccount, on: Boolean) {
        api.updateSettings { json ->
            val next = ConnectedAccounts.withWatchOnly(json, account.service.id, account.profileId, on)
            if (on) {
                // This parses the updated settings, not the current state, so the check sees the
                // watch-only flag just set.
                val def = ConnectedAccounts.parse(null, next).defaults[account.service.agentId]
                val quill = def as? ConnectedAccounts.Choice.Profile
                if (quill != null && quill.service == account.service && quill.profileId == account.profileId) {
                    ConnectedAccounts.withDefault(
                        next,
                        account.service.agentId,
                        ConnectedAccounts.Choice.Native,
                    )
                } else next
            } else next
        }
        if (!state.value.autoSwitch(account.service.agentId)) return
        syncAutoGroupAfterAccountChange(account.service.agentId)
    }
}
