package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.accounts.ConnectedAccounts.Choice
import com.zenmerex.app.core.accounts.ConnectedAccounts.ExchangeKeys
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.net.HttpException
import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Профиль по умолчанию для сервиса: выбор агента, если он относится к этому
 * сервису, иначе значение по умолчанию самого сервиса.
 */
fun ConnectedAccounts.State.defaultOfService(service: AccountService): String? =
    (defaults[service.agentId] as? ConnectedAccounts.Choice.Profile)
        ?.takeIf { it.service == service }?.profileId
        ?: serviceDefaults[service.id]

// Holds the connected accounts derived from the profile and settings, plus per-account usage.
class AccountsStore(
  relay: Api,
  private val profile: StateFlow<JsonElement?>,
  private val settings: StateFlow<JsonObject?>,
  scope: CoroutineScope,
  private val now: () -> Long = System::currentTimeMillis,
) {
  /** Relay calls made on behalf of this store. */
  private val api: Api = object : Api by relay {}

  /** Per-agent auto-switch policy; `null` until it has been read. */
  private val autoSwitchPolicies = MutableStateFlow(ConnectedAccounts.AGENTS.associateWith { null as Boolean? })

  // We keep the remote values fetched separately on top of the live profile, so that they don't
  // get lost between refreshes.
  internal val _state = MutableStateFlow(compute(profile.value, settings.value))
  val state: StateFlow<ConnectedAccounts.State> = _state
  internal fun compute(
    p: JsonElement?,
    s: JsonObject?,
  ): ConnectedAccounts.State =
    if (p == null) {
      ConnectedAccounts.State(loaded = false)
    } else {
      ConnectedAccounts.parse(p, s)
    }.copy(autoSwitchPolicies = autoSwitchPolicies.value)

  init {
    scope.launch {
      // The policies value is ignored because compute reads it directly. It is combined only so a
      // policy change triggers a recompute.
      combine(profile, this@AccountsStore.settings, autoSwitchPolicies) { p, s, _ -> compute(p, s) }
        .collect { _state.value = it }
    }
    scope.launch {
      var seen = false
      profile.collect { p ->
        val new = p != null
        // Launched separately so a slow refresh doesn't hold up later profile emissions.
        if (new && !seen) launch { refresh() }
        seen = new
      }
    }
  }

  internal fun recompute() {
    _state.value = compute(profile.value, settings.value)
  }

  private val _usage = MutableStateFlow<Map<String, ProviderUsage>>(emptyMap())
  val usage: StateFlow<Map<String, ProviderUsage>> = _usage

  @Volatile
  private var usageAt = 0L

  // This refreshes the usage for the linked accounts. Each account refreshes on its own; one
  // account failing never stops the others, and nothing is reported.
  suspend fun refreshUsage(maxAgeMs: Long = 60_000L) {
    // usageAt is stamped before any fetch, so calls within maxAgeMs return early even if every
    // fetch fails. With maxAgeMs 60_000 and a stamp at 10_000, calls before 70_000 do nothing.
    if (now() - usageAt < maxAgeMs) return
    usageAt = now()
    for (account in state.value.accounts) {
      val u =
        runCatching {
          api.usage(account.service.id, account.profileId, account.service.agentId)
        }.getOrNull() ?: continue
      // A failing account keeps its last stored usage instead of being cleared.
      _usage.update { it + (account.key to u) }
    }
  }

  /** Reloads the profile, then the auto-switch policies. */
  suspend fun refresh() {
    api.refreshProfile()
    refreshAutoSwitchPolicies()
  }

  /**
   * Read every provider's `zenmerex-auto` group, so each account card knows whether its own
   * auto-switch envelope is on. A failing read marks that provider's policy unknown and is
   * rethrown, which stops the remaining reads.
   */
  internal suspend fun refreshAutoSwitchPolicies() {
    for (agent in ConnectedAccounts.AGENTS) {
      // Agents without a subscription service keep a null policy.
      val service = AccountService.subscriptionOf(agent) ?: continue
      readAutoGroup(service)
    }
  }

  private fun rememberAutoPolicy(
    service: AccountService,
    enabled: Boolean?,
  ) {
    autoSwitchPolicies.update { it + (service.agentId to enabled) }
    // Writes state at once, so callers see the policy without waiting for the combine collector.
    recompute()
  }

  private suspend fun readAutoGroup(service: AccountService): JsonElement? =
    try {
      // A missing group reads as JSON null: it is none, so syncAutoGroup creates it.
      val group = api.group(service.id, "zenmerex-auto").takeUnless { it is JsonNull }
      // A missing group or flag counts as off (false). Null is kept for a read that threw.
      rememberAutoPolicy(service, group?.get("policy")?.get("autoSwitch").getBool() ?: false)
      group
    } catch (e: Exception) {
      // `null` rather than the last value.
      rememberAutoPolicy(service, null)
      throw e
    }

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
        val body = AccountLogin.credentialBody(data, api.getMachineKey(), expectedRevision = reconnect?.revision, allowBlank = reconnect != null)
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
            ?: ConnectedAccount(service, target, label, email = null, kind = null, status = "connected", revision = null, watchOnly = watchOnly)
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
                val service = AccountService.Codex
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
                val profile = choice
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


    /** Отключить аккаунт — по номеру версии. Версии нет — обновляем снимок и берём версию
     *  оттуда; не нашлась и там — ошибка. */
    suspend fun delete(a: ConnectedAccount) {
        val revision = a.revision ?: run {
            refresh()
            // The refreshed snapshot is the only fallback for a missing revision.
            state.value.find(a.service.id, a.profileId)?.revision
                ?: error("Сервер не сообщил версию аккаунта — обновите ZenmeRex на сервере")
        }
        call { api.deleteCredential(a.service.id, a.profileId, revision, true) }
        // Убираем аккаунт из настроек.
        api.updateSettings { ConnectedAccounts.withoutAccount(it, a.service.id, a.profileId) }
        // Снимок лимита удалённого аккаунта больше не нужен.
        _usage.update { it - a.key }
        refresh()
    }

    /** Запускаемые аккаунты подписки агента, основной — первым. */
    fun rotation(agentId: String): List<ConnectedAccount> {
        val state = this.state.value
        val service = AccountService.subscriptionOf(agentId) ?: return emptyList()
        val runnable = state.runnable(agentId).filter { it.service == service }
        val default = state.defaultOfService(service)
        // sortedBy puts false before true, so the default profile goes first. The sort is stable,
        // so the others keep their order. With no default, the order is unchanged.
        return runnable.sortedBy { it.profileId != default }
    }

    /** Включает или выключает автопереключение аккаунтов подписки агента.
     *  Для включения нужно не меньше двух аккаунтов. */
    suspend fun setAutoSwitch(agentId: String, on: Boolean) {
        val service = AccountService.subscriptionOf(agentId) ?: return
        // This check runs before the try, so a rejected request triggers no rollback or refresh.
        if (on && rotation(agentId).size < 2) throw IllegalArgumentException("Нужно два аккаунта подписки, добавленных здесь")

        // При ошибке откатываем группу и обновляем снимок, сохраняя первопричину.
        try {
            if (on) {
                // The group is synced before the settings point at it, so the default never names
                // a group that is not ready.
                syncAutoGroup(agentId, enable = true)
                api.updateSettings { ConnectedAccounts.withDefault(it, agentId, ConnectedAccounts.Choice.Group(service, "zenmerex-auto")) }
            } else {
                // Выключение: разбираем группу и возвращаем основной аккаунт, если он ещё действителен.
                stopGroupSwitching(service)
                val main = state.value.defaultOfService(service)
                val choice = when {
                    main == null -> ConnectedAccounts.Choice.Native
                    state.value.valid(ConnectedAccounts.Choice.Profile(service, main)) -> {
                        ConnectedAccounts.Choice.Profile(service, main)
                    }
                    else -> ConnectedAccounts.Choice.Native
                }
                api.updateSettings { ConnectedAccounts.withDefault(it, agentId, choice) }
            }
        } catch (e: Exception) {
            // Only enabling creates the group, so only that path removes it again. Failures during
            // cleanup are attached to the original exception and do not replace it.
            if (on) runCatching { stopGroupSwitching(service) }.onFailure(e::addSuppressed)
            runCatching { refresh() }.onFailure(e::addSuppressed) // снимок состояния не должен скрыть первопричину
            throw e
        }
        refresh()
    }


    private suspend fun stopGroupSwitching(service: AccountService) {
        val groupData = call { readAutoGroup(service) } ?: return
        // Only an explicit false skips the patch; a missing autoSwitch value still leads to the
        // patch.
        if (groupData.get("policy").get("autoSwitch").getBool() == false) return
        // The remembered policy is cleared while the patch is in flight and set to false after it.
        rememberAutoPolicy(service, null)
        call {
            api.patchGroup(
                service.id,
                "zenmerex-auto",
                jsonOf(
                    "policy" to jsonOf("autoSwitch" to false),
                    "expectedGeneration" to (groupData.get("generation").getLong() ?: 0L),
                ),
            )
        }
        rememberAutoPolicy(service, false)
    }

    /**
     * Синхронизирует группу после изменения аккаунтов; отмену пробрасывает как есть,
     * остальные сбои оборачивает в понятную пользователю ошибку.
     */
    private suspend fun syncAutoGroupAfterAccountChange(agentId: String) {
        try {
            syncAutoGroup(agentId)
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come first or
            // cancellation would be wrapped below.
            throw error
        } catch (error: Exception) {
            throw IllegalStateException(
                "Изменение сохранено, но очередь аккаунтов не обновилась. Проверьте связь.",
                error,
            )
        }
    }


    // Keeps the agent's automatic group in step with its rotation: creates the group when
    // missing, otherwise adds, patches and disables members and updates the group policy,
    // re-reading the group after each member or policy change.
    internal suspend fun syncAutoGroup(agentId: String, enable: Boolean = false) {
        // Without a subscription for the agent there is nothing to sync, so the method returns
        // silently.
        val service = AccountService.subscriptionOf(agentId) ?: return
        val list = rotation(agentId)
        val current = Ref.ObjectRef<JsonElement>().apply { element = readAutoGroup(service) }
        val gid = "zenmerex-auto"
        // Auto-switch stays on once the stored group has it on, so passing enable = false never
        // turns it off.
        val autoSwitch = enable || current.element.get("policy").get("autoSwitch").getBool() == true
        val policy = jsonOf("strategy" to "priority", "autoSwitch" to autoSwitch)
        if (current.element == null) {
            // The remembered policy is cleared before the create and set only after the create
            // returns.
            rememberAutoPolicy(service, null)
            val wanted = list
            call {
                api.createGroup(
                    service.id,
                    jsonOf(
                        "groupId" to gid,
                        "displayName" to "ZenmeRex: переключение по лимиту",
                        "policy" to policy,
                        "members" to wanted.mapIndexed { idx, a ->
                            jsonOf("profileId" to a.profileId, "priority" to (idx + 1) * 10, "enabled" to true)
                        },
                        "activeProfileId" to wanted.firstOrNull()?.profileId,
                    ),
                )
            }
            rememberAutoPolicy(service, autoSwitch)
            return
        }
        // A group without a generation is treated as generation 0.
        val generation = Ref.LongRef().apply { element = current.element.get("generation").getLong() ?: 0L }
        // Members are keyed by profileId, with a missing id keyed as ""; if an id repeats, the
        // last entry wins.
        val members = current.element.get("members").getArr().orEmpty().associateBy { it.get("profileId").getStr().orEmpty() }
        for ((i, account) in list.withIndex()) {
            // Priorities step by 10 in rotation order, so the third account gets 30.
            val priority = (i + 1) * 10
            val found = members[account.profileId]
            if (found == null) {
                call { api.addMember(service.id, gid, jsonOf("profileId" to account.profileId, "priority" to priority, "enabled" to true, "expectedGeneration" to generation.element)) }
                // Each change is followed by a re-read, so the next request sends the updated
                // expectedGeneration.
                syncAutoGroupReread(current, this, service, generation)
            } else if (found["enabled"].getBool() == false || found["priority"].getLong() != priority.toLong()) {
                call { api.patchMember(service.id, gid, account.profileId, jsonOf("priority" to priority, "enabled" to true, "expectedGeneration" to generation.element)) }
                syncAutoGroupReread(current, this, service, generation)
            }
        }
        val wantedIds = list.map { it.profileId }.toSet()
        // This loop walks the members from the first read, not from the re-read group.
        for ((id, member) in members) {
            if (wantedIds.contains(id)) continue
            // A member with no enabled flag counts as enabled and gets disabled.
            if (member["enabled"].getBool() != false) {
                call { api.patchMember(service.id, gid, id, jsonOf("enabled" to false, "expectedGeneration" to generation.element)) }
                syncAutoGroupReread(current, this, service, generation)
            }
        }
        // The policy is compared against the group as last re-read.
        val latestAuto = enable || current.element.get("policy").get("autoSwitch").getBool() == true
        if (current.element.get("policy").get("autoSwitch").getBool() == latestAuto &&
            current.element.get("policy").get("strategy").getStr() == "priority"
        ) {
            return
        }
        rememberAutoPolicy(service, null)
        call {
            api.patchGroup(
                service.id,
                gid,
                jsonOf(
                    "policy" to jsonOf("strategy" to "priority", "autoSwitch" to latestAuto),
                    "expectedGeneration" to generation.element,
                ),
            )
        }
        rememberAutoPolicy(service, latestAuto)
        syncAutoGroupReread(current, this, service, generation)
    }

    /** Re-reads the auto group after a change, so the next request sends its new generation. */
    private suspend fun syncAutoGroupReread(current: Ref.ObjectRef<JsonElement>, store: AccountsStore, service: AccountService, generation: Ref.LongRef) {
        current.element = store.readAutoGroup(service)
        generation.element = current.element.get("generation").getLong() ?: 0L
    }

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
