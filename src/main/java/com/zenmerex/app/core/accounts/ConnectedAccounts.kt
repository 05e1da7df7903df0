/*
 * Turns a machine profile JSON and a settings JSON into an immutable State of connected accounts,
 * groups, per-agent defaults and switch consents. It also writes changes back by returning new
 * settings objects, never mutating the input. parse fills State, and State then decides which
 * Choice an agent launches with, resolving groups down to single profiles. bindings turns a Choice
 * into the per-service JSON used both for launching and, through withDefault, for the stored
 * default, which parse and choiceOf read back in the same shape. The with* functions can be
 * chained, as withoutAccount does with withLabel, withWatchOnly and withDefault.
 */
package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Разбор и сборка настроек подключённых аккаунтов: читает их из профиля
 * машины, готовит bindings для запуска и правит settings.
 *
 * Ключ профиля — канонический `serviceId/profileId`.
 */
object ConnectedAccounts {

    /** Ключ settings: метки профилей. */
    const val LABELS = "connectedServicesProfileLabelByKey"

    /** Ключи settings. */
    const val DEFAULT_BY_AGENT = "connectedServicesDefaultAuthByAgentIdV1"
    /**
     * Holds a serviceId to profileId string map; parse reads it into serviceDefaults and
     * withDefault rewrites it.
     */
    const val DEFAULT_BY_SERVICE = "connectedServicesDefaultProfileByServiceId"
    /**
     * Object with "v" and a "profiles" array of `serviceId/profileId` keys; withWatchOnly replaces
     * the whole object.
     */
    const val WATCH_ONLY = "homeagentConnectedServicesWatchOnlyV1"
    /**
     * withConsent writes per-agent flags here under "acknowledgedRisksByAgentId".
     */
    const val STATE_SHARING = "connectedServicesProviderStateSharingSettingsV1"
    /**
     * Object with "v" and a sorted, de-duplicated "pairs" array of pairKey strings.
     */
    const val SWITCH_CONSENT = "homeagentAccountSwitchConsentV1"

    /** groupId автоматического выбора аккаунта с запасом лимита. */
    const val AUTO_GROUP = "zenmerex-auto"

    const val WATCH_ONLY_ERROR = "zenmerex_watch_only_account"

    /** Канонический ключ профиля `serviceId/profileId`. */
    fun profileKey(serviceId: String, profileId: String): String = "$serviceId/$profileId"

    /**
     * Текущее состояние подключённых аккаунтов. [loaded] — состояние уже
     * разобрано из профиля машины.
     */
    data class State(
        val accounts: List<ConnectedAccount> = emptyList(),
        val groups: List<Group> = emptyList(),
        /** agentId → сохранённый default. */
        val defaults: Map<String, Choice> = emptyMap(),
        /** Ключи пар (pairKey), на переключение между которыми есть согласие. */
        val consents: Set<String> = emptySet(),
        val loaded: Boolean = false,
        /** serviceId → profileId по умолчанию. */
        val serviceDefaults: Map<String, String> = emptyMap(),
        /** agentId → явное решение об автопереключении. */
        val autoSwitchPolicies: Map<String, Boolean?> = emptyMap(),
    ) {
        /** Аккаунты сервисов агента. */
        fun forAgent(agentId: String): List<ConnectedAccount> =
            accounts.filter { it.service.agentId == agentId }

        /**
         * Exact match on service id and profile id, taking the first hit in the sorted accounts
         * list, or null if none.
         */
        fun find(serviceId: String?, profileId: String?): ConnectedAccount? =
            accounts.firstOrNull { it.service.id == serviceId && it.profileId == profileId }

        /** Аккаунты агента, доступные для запуска: canRun и не sandbox-вход. */
        fun runnable(agentId: String): List<ConnectedAccount> =
            forAgent(agentId).filter { it.canRun && !isSandboxLogin(it.profileId) }

        /** Вход этой машины `sandbox-<machineId>` для подписочного сервиса агента. */
        fun sandboxLogin(agentId: String, machineId: String): ConnectedAccount? =
            AccountService.subscriptionOf(agentId)?.let {
                // Null when the agent has no subscription service; the profile id is sanitised the
                // same way as in sandboxLoginProfileId.
                find(it.id, sandboxLoginProfileId(machineId))
            }

        /** Есть ли запускаемые аккаунты. */
        fun hasChoice(agentId: String): Boolean = runnable(agentId).isNotEmpty()

        /** Явная policy агента; без неё — сохранённый default группы [AUTO_GROUP]. */
        fun autoSwitch(agentId: String): Boolean =
            autoSwitchPolicies[agentId]
                ?: ((defaults[agentId] as? Choice.Group)?.groupId == AUTO_GROUP)

        /**
         * Uses key containment so that a missing agent (true) is told apart from an agent stored
         * with a null value (false), which a plain map lookup cannot do.
         */
        fun autoSwitchConfirmed(agentId: String): Boolean =
            agentId !in autoSwitchPolicies || autoSwitchPolicies[agentId] != null

        /**
         * Сохранённый default агента; недействительный или отсутствующий — Native.
         * Auto group с выключенной policy заменяется default-профилем сервиса.
         */
        fun defaultOf(agentId: String): Choice {
            // Only the saved value is read here; resolving a group to a member profile is left to
            // defaultAccountOf.
            val saved = defaults[agentId]
            // Example: saved Group(s, AUTO_GROUP) with policy false and serviceDefaults[s.id] =
            // "work" gives Profile(s, "work") if that account passes valid, otherwise Native; the
            // group itself is never returned in this case.
            if (saved is Choice.Group && saved.groupId == AUTO_GROUP &&
                autoSwitchPolicies[agentId] == false
            ) {
                serviceDefaults[saved.service.id]?.let { profile ->
                    val choice = Choice.Profile(saved.service, profile)
                    if (valid(choice)) return choice
                }
                return Choice.Native
            }
            // Any other saved choice must pass valid, so a removed account, a non-runnable or
            // sandbox profile, or a vanished group falls back to Native.
            return saved?.takeIf(::valid) ?: Choice.Native
        }

        /**
         * Native always passes; a Profile needs an existing account with canRun that is not a
         * sandbox login; a Group only needs a matching entry in groups, and its members are not
         * checked.
         */
        fun valid(c: Choice): Boolean = when (c) {
            Choice.Native -> true
            is Choice.Profile -> find(c.service.id, c.profileId)?.canRun == true &&
                !isSandboxLogin(c.profileId)
            is Choice.Group -> groups.any {
                it.service == c.service && it.groupId == c.groupId
            }
        }

        /**
         * Uses the resolved default, so an account also counts as default when the saved default
         * is a group that resolves to it.
         */
        fun isDefault(a: ConnectedAccount): Boolean =
            defaultAccountOf(a.service.agentId) == a.choice

        /**
         * Default агента, где group разрешён до конкретного профиля: запомненного
         * или первого подходящего участника.
         */
        fun defaultAccountOf(agentId: String): Choice {
            // Native and Profile results pass through unchanged; only groups go on to member
            // resolution.
            val configured = defaultOf(agentId)
            if (configured !is Choice.Group) return configured
            // A group choice with no matching parsed group is returned as the group itself.
            val group = groups.firstOrNull {
                it.service == configured.service && it.groupId == configured.groupId
            } ?: return configured
            // The auto group remembers its profile through the service default, while other groups
            // use the group's activeProfileId.
            val remembered = if (configured.groupId == AUTO_GROUP) {
                serviceDefaults[configured.service.id]
            } else {
                group.activeProfileId
            }
            // The remembered id is used only if it is eligible; otherwise the first eligible id in
            // members order is taken. Example: members [a, b], remembered a but a cannot run, b
            // can: the result is Profile(s, b).
            val owner = remembered?.takeIf { eligible(group, configured, it) } ?: group.members
                .firstOrNull { eligible(group, configured, it) }
            // With no eligible member, the caller still gets the group choice rather than Native.
            return owner?.let {
                Choice.Profile(configured.service, it)
            } ?: configured
        }

        /**
         * Checks membership and canRun only, with no sandbox-login test, unlike valid.
         */
        private fun eligible(
            group: Group,
            choice: Choice.Group,
            profileId: String,
        ): Boolean = profileId in group.members &&
            find(choice.service.id, profileId)?.canRun == true

        /**
         * Compares the unresolved default, so a group default never counts as Native here.
         */
        fun nativeIsDefault(agentId: String): Boolean = defaultOf(agentId) == Choice.Native

        /**
         * A Profile whose account is gone gets a fixed placeholder title; every Group, whatever
         * its groupId, shows AUTO_TITLE.
         */
        fun titleOf(c: Choice): String = when (c) {
            Choice.Native -> NATIVE_TITLE
            is Choice.Profile -> find(c.service.id, c.profileId)?.title ?: "Аккаунт удалён"
            is Choice.Group -> AUTO_TITLE
        }

        /**
         * Варианты выбора: текущий default первым, затем auto group, Native и
         * запускаемые аккаунты.
         */
        fun choices(agentId: String): List<Choice> {
            // Built in display order before the default is pulled to the front.
            val rows = ArrayList<Choice>()
            // The auto group is offered only while autoSwitch is on and the agent has a
            // subscription service.
            if (autoSwitch(agentId)) {
                AccountService.subscriptionOf(agentId)?.let { rows += Choice.Group(it, AUTO_GROUP) }
            }
            rows += Choice.Native
            rows += runnable(agentId).map { Choice.Profile(it.service, it.profileId) }
            // Example: rows [Native, P(a), P(b)] with default P(b) give [P(b), Native, P(a)]. A
            // default that is not among rows is still placed first.
            val default = defaultOf(agentId)
            return listOf(default) + rows.filter { it != default }
        }
    }

    /** Что выбрано: вход на машине, конкретный аккаунт или группа. */
    sealed interface Choice {
        /**
         * A singleton, so `==` and `is` checks against it are equivalent.
         */
        data object Native : Choice
        /**
         * Data-class equality on service and profileId lets choices, isDefault and withoutAccount
         * compare choices by value.
         */
        data class Profile(val service: AccountService, val profileId: String) : Choice

        /** Группа аккаунтов сервиса. */
        data class Group(val service: AccountService, val groupId: String) : Choice
    }

    /**
     * Shown by titleOf for Native.
     */
    const val NATIVE_TITLE = "Вход на компьютере"
    const val AUTO_TITLE = "Любой с запасом лимита"

    /** Агенты всех сервисов. */
    val AGENTS: List<String> by lazy { AccountService.entries.map { it.agentId }.distinct() }

    /** Агенты сервисов, куда можно добавить аккаунт. */
    val ADDABLE_AGENTS: List<String> by lazy {
        // distinct keeps the first-seen order of the enum entries.
        AccountService.entries.filter { it.addable }.map { it.agentId }.distinct()
    }

    /** Допустимый profileId для добавления аккаунта. */
    private val PROFILE_ID = Regex("^[a-zA-Z0-9][a-zA-Z0-9_:-]{0,63}$")

    /** Проверка формата profileId. */
    fun isProfileId(s: String): Boolean = PROFILE_ID.matches(s)

    /** Префикс profileId sandbox-входов. */
    private const val SANDBOX_LOGIN_PREFIX = "sandbox-"

    /**
     * profileId sandbox-входа машины: из machineId остаются только латиница,
     * цифры, `_` и `-`, не длиннее 56 символов.
     */
    fun sandboxLoginProfileId(machineId: String): String = buildString {
        // Only ASCII letters, digits, `_` and `-` are kept. Example: "Mac Book.local" becomes
        // "MacBooklocal", giving "sandbox-MacBooklocal".
        machineId.forEach {
            if (it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-') append(it)
        }
    }.take(56).let { SANDBOX_LOGIN_PREFIX + it.ifEmpty { "machine" } }

    /** Это вход sandbox (независимо от машины-владельца). */
    fun isSandboxLogin(profileId: String): Boolean = profileId.startsWith(SANDBOX_LOGIN_PREFIX)

    /** Случайный profileId нового аккаунта. */
    fun newComputerProfileId(): String =
        "account-" + com.zenmerex.app.core.crypto.Crypto.randomBytes(5).joinToString("") {
            (it.toInt() and 0xff).toString(16).padStart(2, '0')
        }

    /** ID legacy usage record: base64url от sha256 канонического JSON. */
    fun legacyUsageRecordId(agentId: String, serviceId: String, profileId: String): String {
        // Field order and text are fixed, so the same three ids always produce the same digest and
        // therefore the same record id.
        val key =
            "{\"providerId\":\"$agentId\",\"accountSubjectId\":\"legacy-connected-service:$serviceId:$profileId\"," +
                "\"subjectKind\":\"unknown\",\"quotaScope\":\"account\"}"
        // The 32-byte SHA-256 digest is base64url-encoded after the fixed "paug_v1_" prefix.
        val digest = com.zenmerex.app.core.crypto.Crypto.sha256(key.encodeToByteArray())
        return "paug_v1_" + B64.encUrl(digest)
    }

    /** Ключи аккаунтов в профиле машины. */
    private val PROFILE_ACCOUNT_KEYS =
        listOf("connectedServices", "connectedServicesV2", "connectedServiceCredentialRevisionsV1")

    /** Собирает состояние из профиля машины и settings. */
    fun parse(profile: JsonElement?, settings: JsonObject?): State {
        // settings may be null; every read below goes through the nullable helpers, so null input
        // yields empty collections.
        val labels = settings[LABELS].obj
        // Keys are compared as `serviceId/profileId`, matching the profileKey used for each
        // account below.
        val watchOnly = watchOnlyKeys(settings)

        // A missing serviceId or profileId becomes an empty string in the key. With duplicate
        // keys, associate keeps the last entry, and the revision value may be null.
        val revisions = profile.get("connectedServiceCredentialRevisionsV1").arr
            ?.associate { item ->
                profileKey(
                    item.get("serviceId").str.orEmpty(),
                    item.get("profileId").str.orEmpty(),
                ) to item.get("credentialRevision").str
            }.orEmpty()

        // Entries with an unknown service or no profileId are skipped. Status defaults to
        // "connected" and a blank email becomes null. The final list is ordered by service enum
        // position, then by lower-cased title.
        val accounts = buildList {
            profile.get("connectedServicesV2").arr.orEmpty().forEach { service ->
                val serviceId = AccountService.of(service.get("serviceId").str) ?: return@forEach
                service.get("profiles").arr.orEmpty().forEach { item ->
                    val profileId = item.get("profileId").str ?: return@forEach
                    // The same key looks up both the credential revision and watch-only
                    // membership.
                    val profileKey = profileKey(serviceId.id, profileId)
                    add(
                        ConnectedAccount(
                            service = serviceId,
                            profileId = profileId,
                            label = labelOf(labels, serviceId.id, profileId),
                            email = item.get("providerEmail").str?.takeIf { it.isNotBlank() },
                            kind = item.get("kind").str,
                            status = item.get("status").str ?: "connected",
                            revision = revisions[profileKey],
                            watchOnly = profileKey in watchOnly,
                        ),
                    )
                }
            }
        }.sortedWith(compareBy({ AccountService.entries.indexOf(it.service) }, { it.title.lowercase() }))

        // Groups are read from the same array in a second pass. Groups without a groupId are
        // dropped, a missing generation becomes 0, and non-string member entries are skipped.
        val groups = profile.get("connectedServicesV2").arr.orEmpty().flatMap { service ->
            val serviceId = AccountService.of(service.get("serviceId").str) ?: return@flatMap emptyList()
            service.get("groups").arr.orEmpty().mapNotNull { group ->
                Group(
                    service = serviceId,
                    groupId = group.get("groupId").str ?: return@mapNotNull null,
                    activeProfileId = group.get("activeProfileId").str,
                    generation = group.get("generation").long ?: 0L,
                    members = group.get("memberProfileIds").arr.orEmpty().mapNotNull { it.str },
                )
            }
        }

        // autoSwitchPolicies is not set here and stays empty. loaded is true even when both inputs
        // are null.
        return State(
            accounts = accounts,
            groups = groups,
            defaults = buildMap {
                // Path settings[DEFAULT_BY_AGENT].bindingsByAgentId[agentId].bindingsByServiceId,
                // the shape withDefault writes.
                val agents = settings[DEFAULT_BY_AGENT]["bindingsByAgentId"].obj
                // Only agents from AGENTS are looked up, so entries for other agent ids are
                // ignored.
                AGENTS.forEach {
                    choiceOf(agents?.get(it)?.get("bindingsByServiceId").obj)?.let { choice ->
                        put(it, choice)
                    }
                }
            },
            consents = settings[SWITCH_CONSENT]["pairs"].arr.orEmpty()
                .mapNotNull { it.str }.toSet(),
            loaded = true,
            serviceDefaults = settings[DEFAULT_BY_SERVICE].obj.orEmpty().mapNotNull { (key, value) ->
                value.str?.let { key to it }
            }.toMap(),
        )
    }

    /** Метка по закодированному ключу, затем по `serviceId/profileId`. */
    private fun labelOf(labels: JsonObject?, service: String, profileId: String): String? {
        // Example: service "x" and profile "a b" try "x/a%20b" first, then "x/a b".
        if (labels == null) return null
        val value = labels["${service.encoded()}/${profileId.encoded()}"].str
            ?: labels[profileKey(service, profileId)].str
        // Whitespace-only labels are treated as absent.
        return value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Percent-encoding с `%20` вместо `+`. */
    private fun String.encoded(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    /** Ключи watch-only профилей; записи без `/` пропускаются. */
    fun watchOnlyKeys(settings: JsonObject?): Set<String> =
        settings[WATCH_ONLY]["profiles"].arr.orEmpty()
            .mapNotNull { it.str?.trim()?.takeIf { key -> '/' in key } }
            .toSet()

    /**
     * Reads the first binding whose service is known and whose source is "connected"; entries
     * failing either test are skipped.
     */
    fun choiceOf(bindingsByServiceId: JsonObject?): Choice? {
        // A null object gives null.
        bindingsByServiceId ?: return null
        // Iteration follows the JSON object's key order, so with several connected services the
        // first one decides.
        bindingsByServiceId.forEach { (key, value) ->
            val service = AccountService.of(key) ?: return@forEach
            if (value.get("source").str != "connected") return@forEach
            val group = value.get("groupId").str
            val profile = value.get("profileId").str
            // "selection":"group" wins only when a groupId is present; otherwise the profileId is
            // used.
            return if (value.get("selection").str == "group" && group != null) {
                Choice.Group(service, group)
            } else {
                // If that entry has no usable profileId either, the function returns null at once
                // rather than trying later entries.
                profile?.let { Choice.Profile(service, it) }
            }
        }
        return null
    }

    /**
     * Session metadata keeps bindings under connectedServices.bindingsByServiceId, the same shape
     * bindings() produces.
     */
    fun choiceOfSession(metadata: JsonObject?): Choice? =
        choiceOf(metadata["connectedServices"]["bindingsByServiceId"].obj)

    /**
     * Профиль сессии; для group — profileId из bindings сервиса или
     * `activeProfileId` найденной группы.
     */
    fun profileOfSession(state: State, metadata: JsonObject?): Choice.Profile? {
        // A group choice needs the raw bindings again to read a profileId stored beside the
        // groupId.
        val bindings = metadata["connectedServices"]["bindingsByServiceId"].obj ?: return null
        return when (val choice = choiceOf(bindings)) {
            is Choice.Profile -> choice
            is Choice.Group -> {
                // Example: {"selection":"group","groupId":"g","profileId":"p"} yields Profile(s,
                // "p"); without "p", the parsed group's activeProfileId is used, and if that is
                // missing too the result is null.
                val profileId = bindings[choice.service.id]["profileId"].str
                    ?: state.groups.firstOrNull {
                        it.service == choice.service && it.groupId == choice.groupId
                    }?.activeProfileId
                profileId?.let { Choice.Profile(choice.service, it) }
            }
            else -> null
        }
    }

    /**
     * Null also when the session's profile resolves but the account is no longer in state.
     */
    fun accountOfSession(state: State, metadata: JsonObject?): ConnectedAccount? =
        profileOfSession(state, metadata)?.let { state.find(it.service.id, it.profileId) }

    /**
     * Bindings запуска: выбранный сервис — connected, остальные сервисы
     * агента — запись `{ "source": "native" }`.
     */
    fun bindings(agentId: String, choice: Choice): JsonObject {
        // Native gives no chosen service, so every service of the agent gets the native entry.
        val chosen = when (choice) {
            Choice.Native -> null
            is Choice.Profile -> choice.service
            is Choice.Group -> choice.service
        }
        val services = buildMap {
            // One entry per service of the agent. If the choice names a service outside this
            // agent, every entry is native.
            for (service in AccountService.forAgent(agentId)) put(
                service.id,
                when {
                    service != chosen -> jsonOf("source" to "native")
                    choice is Choice.Profile -> jsonOf("source" to "connected", "selection" to "profile", "profileId" to choice.profileId)
                    choice is Choice.Group -> jsonOf("source" to "connected", "selection" to "group", "groupId" to choice.groupId)
                    else -> jsonOf("source" to "native")
                },
            )
        }
        // Example: services s1 and s2 with Profile(s1, "p") give
        // {"v":1,"bindingsByServiceId":{"s1":{"source":"connected","selection":"profile","profileId":"p"},"s2":{"source":"native"}}},
        // which choiceOf reads back as the same choice.
        return jsonOf("v" to 1, "bindingsByServiceId" to JsonObject(services))
    }

    /** Settings с новой меткой профиля; пустая метка убирает запись. */
    fun withLabel(settings: JsonObject, serviceId: String, profileId: String, label: String?): JsonObject {
        // Labels are always written under the percent-encoded key that labelOf tries first.
        val labels = (settings[LABELS].obj ?: JsonObject(emptyMap())).toMutableMap()
        val key = "${serviceId.encoded()}/${profileId.encoded()}"
        // The plain-key entry is dropped, so after any write only the encoded key remains.
        labels.remove(profileKey(serviceId, profileId))
        val value = label?.trim()?.takeIf { it.isNotEmpty() }
        // Example: "  Work " is stored as "Work"; null or blank removes the entry.
        if (value == null) labels.remove(key) else labels[key] = JsonPrimitive(value)
        return settings.with(LABELS, JsonObject(labels))
    }

    /** Settings с профилем, добавленным в watch-only или убранным оттуда. */
    fun withWatchOnly(settings: JsonObject, serviceId: String, profileId: String, on: Boolean): JsonObject {
        // Turning a key on twice or off when absent leaves the set unchanged.
        val key = profileKey(serviceId, profileId)
        // Reading through watchOnlyKeys means entries without `/` are dropped when the list is
        // rewritten.
        val keys = watchOnlyKeys(settings)
        // Sorted so the stored array is stable whatever the toggle order.
        val sorted = (if (on) keys + key else keys - key).sorted()
        return settings.with(
            WATCH_ONLY,
            jsonOf("v" to 1, "profiles" to JsonArray(sorted.map { JsonPrimitive(it) })),
        )
    }

    /** Settings с новым default агента; Native убирает запись. */
    fun withDefault(settings: JsonObject, agentId: String, choice: Choice): JsonObject {
        // Other fields of the existing object are kept; only "v" and "bindingsByAgentId" are
        // overwritten.
        val current = settings[DEFAULT_BY_AGENT].obj ?: jsonOf("v" to 1)
        val defaults = (current["bindingsByAgentId"].obj ?: emptyMap()).toMutableMap()
        // Removing the entry makes parse return no default for the agent, and defaultOf then
        // yields Native.
        if (choice == Choice.Native) defaults.remove(agentId) else {
            // Only the bindingsByServiceId part of bindings() is stored, under its own "v":1.
            defaults[agentId] = jsonOf(
                "v" to 1,
                "bindingsByServiceId" to bindings(agentId, choice)["bindingsByServiceId"],
            )
        }
        val updated = current.with("v", JsonPrimitive(1)).with("bindingsByAgentId", JsonObject(defaults))
        val serviceDefaults = (settings[DEFAULT_BY_SERVICE].obj ?: emptyMap()).toMutableMap()
        // Native and Profile clear the service defaults of all the agent's services; a Group keeps
        // them, because defaultOf and defaultAccountOf use them as the remembered auto-group
        // profile.
        if (choice !is Choice.Group) {
            AccountService.forAgent(agentId).forEach { serviceDefaults.remove(it.id) }
        }
        // Example: previous {s1:a, s2:b} for an agent with s1 and s2, then choosing Profile(s2,
        // "c"), leaves {s2:c}.
        if (choice is Choice.Profile) serviceDefaults[choice.service.id] = JsonPrimitive(choice.profileId)
        return settings
            .with(DEFAULT_BY_AGENT, updated)
            .with(DEFAULT_BY_SERVICE, JsonObject(serviceDefaults))
    }

    /**
     * Убирает аккаунт из settings: метку, watch-only и default агента, если
     * им был этот профиль (тогда default становится Native).
     */
    fun withoutAccount(settings: JsonObject, serviceId: String, profileId: String): JsonObject {
        // Label and watch-only cleanup run even for an unknown serviceId.
        val cleaned = withWatchOnly(withLabel(settings, serviceId, profileId, null), serviceId, profileId, false)
        // The default is checked only when the service id is known, since its agentId is needed.
        val service = AccountService.of(serviceId)
        if (service != null) {
            // parse is called with a null profile just to read the agent's stored default from the
            // cleaned settings.
            val current = parse(profile = null, settings = cleaned).defaults[service.agentId]
            // Only a Profile default for this exact service and profile counts; a group default is
            // left alone even if the profile was a member.
            val wasDefault = current is Choice.Profile && current.service == service && current.profileId == profileId
            // Resetting to Native also clears the agent's service defaults through withDefault.
            if (wasDefault) return withDefault(cleaned, service.agentId, Choice.Native)
        }
        return cleaned
    }

    /**
     * Sorting makes the key independent of argument order. Example: agent "x" with Native and
     * Profile(s "s", "p") gives "x:native|s/p" either way round.
     */
    fun pairKey(agentId: String, a: Choice, b: Choice): String =
        "$agentId:${listOf(choiceKey(a), choiceKey(b)).sorted().joinToString("|")}"

    /**
     * The "group:" prefix keeps a group key from matching a profile key with the same id.
     */
    fun choiceKey(c: Choice): String = when (c) {
        Choice.Native -> "native"
        is Choice.Profile -> profileKey(c.service.id, c.profileId)
        is Choice.Group -> "group:${profileKey(c.service.id, c.groupId)}"
    }

    /** Согласие под pairKey и отметка sharedStatePrivacy для агента. */
    fun withConsent(settings: JsonObject, agentId: String, a: Choice, b: Choice): JsonObject {
        // Non-string entries are dropped on rewrite.
        val pairs = settings[SWITCH_CONSENT]["pairs"].arr.orEmpty().mapNotNull { it.str }
        // distinct and sort make repeating the same consent leave the stored list unchanged.
        val next = (pairs + pairKey(agentId, a, b)).distinct().sorted()
        // The whole SWITCH_CONSENT object is replaced with just "v" and "pairs".
        val withPair = settings.with(
            SWITCH_CONSENT,
            jsonOf("v" to 1, "pairs" to JsonArray(next.map { JsonPrimitive(it) })),
        )
        // Other fields of the existing sharing object are kept.
        val current = withPair[STATE_SHARING].obj ?: jsonOf("v" to 1)
        val acknowledged = (current["acknowledgedRisksByAgentId"].obj ?: emptyMap()).toMutableMap()
        // Other flags already stored for the agent are kept; only sharedStatePrivacy is set to
        // true.
        val entry = (acknowledged[agentId].obj ?: JsonObject(emptyMap()))
            .with("sharedStatePrivacy", JsonPrimitive(true))
        acknowledged[agentId] = entry
        return withPair.with(
            STATE_SHARING,
            current.with("acknowledgedRisksByAgentId", JsonObject(acknowledged)),
        )
    }

    /**
     * profileId по почте аккаунта (часть до `@`) либо `account`, если почты
     * нет или она не даёт допустимого id. Занятые ids обходятся суффиксом `-N`.
     */
    fun newProfileId(
        service: AccountService,
        existing: Collection<String>,
        email: String? = null,
    ): String {
        val derived = email
            ?.substringBefore('@')?.lowercase()
            ?.replace(Regex("[^a-z0-9]+"), "-")?.trim('-')
            ?.take(40)?.takeIf { it.isNotEmpty() && isProfileId(it) }
        val base = derived ?: "account"
        // "account" is never returned bare: the first fallback id is "account-2".
        if (base != "account" && base !in existing) return base
        // Suffixes start at 2 and count up to the first free one. Example: existing [john-doe-x,
        // john-doe-x-2] gives "john-doe-x-3".
        var next = 2
        while ("$base-$next" in existing) next += 1
        return "$base-$next"
    }

    /** Ключи обмена: открывают bundle, зашифрованный на [publicKey]. */
    class ExchangeKeys(val secretKey: ByteArray = Crypto.randomBytes(32)) {
        /**
         * Derived once from secretKey at construction.
         */
        val publicKey: ByteArray = Crypto.boxPublicKey(secretKey)

        /**
         * Recomputed from publicKey on each access.
         */
        val publicKeyB64Url: String
            get() = B64.encUrl(publicKey)

        /**
         * Invalid base64url or text that does not parse as JSON gives null instead of throwing, as
         * does a null result from openBoxBundle.
         */
        fun open(bundleB64Url: String): JsonObject? =
            runCatching { B64.decUrl(bundleB64Url) }.getOrNull()
                ?.let { Crypto.openBoxBundle(it, secretKey) }
                ?.let { runCatching { hJson.parseToJsonElement(it.decodeToString()).obj }.getOrNull() }
    }

    /**
     * members order decides which member defaultAccountOf picks when no remembered profile is
     * eligible.
     */
    data class Group(
        val service: AccountService,
        val groupId: String,
        val activeProfileId: String?,
        val generation: Long,
        val members: List<String>,
    )

    /**
     * Поля аккаунтов из события поверх профиля; `null`, если в событии их нет.
     */
    fun withAccountsOf(profile: JsonElement?, event: JsonObject): JsonElement? {
        /**
         * Only the three account keys are copied from the event; everything else in it is ignored.
         */
        val present = PROFILE_ACCOUNT_KEYS.filter { it in event }
        /**
         * Null lets the caller tell that the event carried no account data.
         */
        if (present.isEmpty()) return null
        /**
         * A null or non-object profile is treated as an empty object.
         */
        val base = profile.obj ?: JsonObject(emptyMap())
        /**
         * For the copied keys the event's values replace the profile's, while all other profile
         * fields stay as they were.
         */
        return JsonObject(base + present.associateWith { event.getValue(it) })
    }

    /** Успешный ответ: status=success, есть bundle либо success=true. */
    fun isSuccess(b: JsonElement?): Boolean =
        b.get("status").str == "success" ||
            b.get("bundle").str != null ||
            b.get("success").bool == true
}
