package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Team profiles kept in settings: each assistant's own profile and its
 * per-group profiles, the queue of pending group joins, and the helpers
 * for the team profile RPC.
 */
object TeamProfiles {

    // ── wire constants (single source) ──

    /** Settings key for the synced profiles document. */
    const val KEY = "homeagentTeamProfilesV1"

    /** Settings key for the queue of pending group joins. */
    const val PENDING_JOINS = "homeagentTeamPendingJoinsV1"

    /** RPC method for the team profile commands. */
    const val RPC = "zenmerex.team.v1.profile"

    /** RPC method for team status. */
    const val STATUS_RPC = "zenmerex.team.v1.status"

    /** Lowest `historyScopeVersion` accepted by [problem] when the history scope is checked. */
    const val HISTORY_SCOPE_VERSION = 1

    /** Notice for when the assistant's computer is offline. */
    const val OFFLINE =
        "Компьютер ассистента не в сети — настройки дойдут, когда он появится"

    // ── agents / effort / provider ──

    /** Known place agents. */
    val PLACE_AGENTS = listOf("claude", "codex")

    private val PLACE_AGENT = Regex("^[a-z][a-z0-9-]{0,63}$")

    private val MEMBER_ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** Valid member ids, without repeats, at most 200. */
    private fun canonicalMemberIds(ids: List<String>): List<String> =
        ids.filter { it.matches(MEMBER_ID) }.distinct().take(200)

    /** The daily-budget choices, in $. */
    val DAILY_USD = listOf(0.0, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0)

    val BURSTS = listOf(1, 2, 3, 5, 10)

    /** $ for a chip label: "2 $", "0,5 $" (comma decimal). */
    fun usd(v: Double): String {
        // For example, 2.0 gives "2 $" and 0.5 gives "0,5 $".
        val num = if (v % 1.0 == 0.0) "${v.toLong()}" else "$v".replace('.', ',')
        return "$num $"
    }

    /** Whether a computer's server is offered; "happier" is not. */
    fun offered(server: String): Boolean = server.lowercase() != "happier"

    // ── wire builders (`zenmerex.team.v1.profile` params / status params) ──

    fun request(assistant: String, chat: String?, profile: JsonObject?): JsonObject =
        buildJsonObject {
            put("assistant", assistant)
            chat?.let { put("group", it) }
            profile?.let { put("profile", it) }
        }

    /** The preset that leaves [p] unchanged, or null. */
    fun presetOf(p: Profile): Preset? = Preset.entries.firstOrNull { it.build(p) == p }

    // ── effective-profile resolution ──

    /** A queued request for a bot to join a group. */
    data class PendingJoin(
        val group: String,
        val assistant: String,
        val bot: String,
        val request: String,
        val attempted: Boolean = false,
        val generation: Int? = null,
        val initialProfile: JsonObject? = null,
        val creationId: String? = null,
    )

    private fun entry(settings: JsonObject?, key: String): JsonObject? =
        settings.get(KEY).get("assistants").get(key) as? JsonObject

    /** The stored own entry (chat == null) or group entry of one assistant. */
    fun entry(settings: JsonObject?, key: String, chat: String?): JsonObject? {
        val assistant = entry(settings, key)
        if (chat == null) return assistant?.get("own") as? JsonObject
        return (assistant?.get("groups") as? JsonObject)?.get(chat) as? JsonObject
    }

    /** The profile one agent has for one group. */
    fun effective(
        settings: JsonObject?, key: String, chat: String?,
    ): Profile {
        val own = own(settings, key) ?: Profile()
        if (chat == null) return own
        val groupEntry = group(settings, key, chat)
        if (groupEntry != null) return groupEntry

        // Without a group entry the group starts from the own profile,
        // keeping the membership generation stored for this group.
        return own.forNewGroup().copy(
            membershipGeneration = generationOf(entry(settings, key, chat)),
        )
    }

    /** The groups with their own settings for an agent. */
    fun groupsSet(settings: JsonObject?, key: String): Set<String> =
        (entry(settings, key)?.get("groups") as? JsonObject)?.keys ?: emptySet()

    /** Every assistant with a Team entry. */
    fun assistantsSet(settings: JsonObject?): Set<String> =
        (settings.get(KEY).get("assistants") as? JsonObject)?.keys ?: emptySet()

    /** Valid queued group joins; malformed entries are skipped. */
    fun pendingJoins(settings: JsonObject?): List<PendingJoin> =
        ((settings.get(PENDING_JOINS) as? JsonObject) ?: emptyMap()).flatMap { (groupId, bots) ->
            ((bots as? JsonObject) ?: emptyMap()).mapNotNull { (botId, item) ->
                val assistant = item.get("assistant").getStr()
                // An entry is dropped when either assistant or request is missing or not a string.
                // The generation is kept only as a non-negative, non-string integer.
                val request = item.get("request").getStr()
                if (assistant == null || request == null) null else {
                    PendingJoin(
                        groupId, assistant, botId, request,
                        item.get("attempted").getBool() == true,
                        generation = (item.get("generation") as? JsonPrimitive)
                            ?.takeIf { !it.isString }?.intOrNull?.takeIf { it >= 0 },
                        initialProfile = item.get("initialProfile") as? JsonObject,
                        creationId = item.get("creationId").getStr(),
                    )
                }
            }
        }

    /** The membership generation stored in a profile's `group`, if valid. */
    private fun generationOf(profile: JsonElement?): Int? =
        (profile.get("group").get("membershipGeneration") as? JsonPrimitive)
            ?.takeIf { !it.isString }?.intOrNull?.takeIf { it >= 0 }

    /**
     * Writes a join's initial profile into its group once the join was
     * attempted and is still queued, unless the stored group entry already
     * has this membership generation or a newer one.
     */
    fun withInitialJoinProfile(
        settings: JsonObject,
        join: PendingJoin,
        now: Long,
    ): JsonObject {
        val target = join.initialProfile ?: return settings
        val base = join.generation
            ?: return settings
        if (!join.attempted) return settings
        // Data-class equality compares every field, including attempted, generation,
        // initialProfile and creationId. A copy that differs in any of them from the queued entry
        // is therefore ignored.
        if (!pendingJoins(settings).contains(join)) return settings

        val currentObject = entry(settings, join.assistant, join.group)
        // A stored entry without a valid generation counts as 0. A group already at this
        // generation or a newer one keeps what it has.
        if (currentObject != null && (generationOf(currentObject) ?: 0) >= base) return settings
        val current2 = atOf(currentObject)
        // atOf returns -1 when at is absent, so the smallest result is 0. Only Long.MAX_VALUE is
        // refused, because adding 1 to it would wrap around to Long.MIN_VALUE.
        if (current2 == Long.MAX_VALUE) {
            // The next timestamp would overflow.
            error("Версия настроек ассистента не поддерживается")
        }
        // The written at is strictly after the stored one. For example, now=100 with a stored
        // at=150 gives at=151; now=200 with the same stored at gives 200.
        val at = maxOf(now, current2 + 1)
        // The initial profile is read over plain defaults, not over the own profile, and it is
        // stamped with the join's generation.
        val next = Profile.of(target, Profile()).copy(
            at = at,
            membershipGeneration = base,
        )
        return with(settings, join.assistant, join.group, next, at)
    }

    fun withPendingJoin(
        settings: JsonObject,
        join: PendingJoin,
        complete: Boolean = false,
        // Overwrite an existing entry of the same assistant.
        replace: Boolean = false,
    ): JsonObject {
        val allGroups = ((settings[PENDING_JOINS] as? JsonObject) ?: emptyMap()).toMutableMap()
        val bots = ((allGroups[join.group] as? JsonObject) ?: emptyMap()).toMutableMap()
        val current = bots[join.bot]
        if (complete) {
            // The entry is removed only when its request matches. A missing entry reads as a null
            // request, so it never matches and settings come back unchanged.
            if (current.get("request").getStr() != join.request) return settings
            bots.remove(join.bot)
        } else {
            // An entry of the same assistant is kept unless replacing.
            if (!replace && current.get("assistant").getStr() == join.assistant) return settings
            // Null optional fields are omitted, and pendingJoins reads missing fields back as null
            // or false. This keeps a written join equal to the one read back.
            bots[join.bot] = buildJsonObject {
                put("assistant", join.assistant)
                put("request", join.request)
                put("attempted", join.attempted)
                join.generation?.let { put("generation", it) }
                join.initialProfile?.let { put("initialProfile", it) }
                join.creationId?.let { put("creationId", it) }
            }
        }
        // Empty bot maps and an empty queue are removed, so no empty objects remain in settings.
        if (bots.isEmpty()) allGroups.remove(join.group) else allGroups[join.group] = JsonObject(bots)
        return JsonObject(settings.toMutableMap().also {
            if (allGroups.isEmpty()) it.remove(PENDING_JOINS) else it[PENDING_JOINS] = JsonObject(allGroups)
        })
    }

    /**
     * Replaces the queued join of the same group and bot with [join] when the
     * queued one carries [observedRequest] instead of [join]'s request and
     * its generation is not newer.
     */
    fun withConfirmedPendingJoin(
        settings: JsonObject,
        join: PendingJoin,
        observedRequest: String?,
    ): JsonObject {
        val stored = pendingJoins(settings).firstOrNull {
            it.group == join.group && it.bot == join.bot
        }
        // With no stored entry, stored?.request is null, so the replacement still happens when
        // observedRequest is null. A missing generation counts as -1 on both sides, so an entry
        // without one never blocks a join that has one.
        if (stored?.request != join.request && stored?.request == observedRequest) {
            if ((stored?.generation ?: -1) <= (join.generation ?: -1)) {
                return withPendingJoin(settings, join, replace = true)
            }
        }
        return settings
    }

    fun attemptPendingJoin(settings: JsonObject, join: PendingJoin): JsonObject {
        // A join is marked attempted only once, only when it has a generation, and only when this
        // exact join is still queued.
        if (join.attempted || join.generation == null || join !in pendingJoins(settings)) return settings
        return withPendingJoin(settings, join.copy(attempted = true), replace = true)
    }

    /** Own entry only (never the group fallback). */
    fun own(settings: JsonObject?, key: String): Profile? =
        entry(settings, key)?.get("own")?.let { Profile.of(it) }

    /** Group override only (null when none or cleared). */
    fun group(settings: JsonObject?, key: String, chat: String): Profile? {
        val chats = entry(settings, key)?.get("groups") as? JsonObject
        val e = chats?.get(chat) ?: return null
        // A cleared tombstone reads as no override, so effective() falls back to the own profile
        // prepared for a new group.
        if (e.get("cleared").getBool() == true) return null
        // Fields missing from the group entry come from the own profile after forNewGroup(), not
        // from the own profile as stored.
        return Profile.of(e, own(settings, key)?.forNewGroup() ?: Profile())
    }

    /**
     * Stores [profile] as the own entry (chat == null) or as a group entry.
     * A null own profile removes the entry; a null group profile writes a
     * `{cleared, at, group?}` tombstone.
     */
    fun with(
        settings: JsonObject,
        key: String,
        chat: String?,
        profile: Profile?,
        now: Long = 0L,
        membershipGeneration: Int? = profile?.membershipGeneration,
    ): JsonObject {
        val assistants = ((settings[KEY].get("assistants") as? JsonObject) ?: emptyMap()).toMutableMap()
        val entry = ((assistants[key] as? JsonObject) ?: emptyMap()).toMutableMap()
        if (chat == null) {
            if (profile == null) entry.remove("own") else entry["own"] = profile.toJson()
        } else {
            val groups = ((entry["groups"] as? JsonObject) ?: emptyMap()).toMutableMap()
            // A null group profile leaves a tombstone instead of removing the key, so the clear
            // has an at that newer() can compare.
            groups[chat] = profile?.toJson() ?: buildJsonObject {
                put("cleared", true)
                put("at", now)
                membershipGeneration?.let {
                    put("group", buildJsonObject { put("membershipGeneration", it) })
                }
            }
            if (groups.isEmpty()) entry.remove("groups") else entry["groups"] = JsonObject(groups)
        }
        // Removing the last own profile from an assistant with no groups drops the assistant
        // entirely.
        if (entry.isEmpty()) assistants.remove(key) else assistants[key] = JsonObject(entry)
        return JsonObject(settings.toMutableMap().apply {
            put(KEY, buildJsonObject {
                // The whole document is rebuilt with v=1 on every write. Other top-level keys of
                // the profiles document are not carried over.
                put("v", 1)
                put("assistants", JsonObject(assistants))
            })
        })
    }

    /** The entry's `at` timestamp, or -1 when absent. */
    private fun atOf(e: JsonElement?): Long =
        (e as? JsonObject)?.get("at").getLong() ?: -1L

    /** Higher membership generation wins; on a tie, the later `at`. */
    private fun newer(left: JsonElement?, right: JsonElement?): Boolean {
        // A missing generation counts as 0. If both generation and at are equal, newer returns
        // false both ways, so identical entries are neither pushed nor imported.
        val compare = (generationOf(left) ?: 0).compareTo(generationOf(right) ?: 0)
        if (compare == 0) return atOf(left) > atOf(right)
        return compare > 0
    }

    /** [mine] when it is newer than what was written, else null. */
    fun toPush(mine: JsonObject?, written: JsonElement?): JsonObject? =
        mine?.takeIf { newer(it, written) }

    /** The written entry when it should replace [mine], else null. */
    fun toImport(mine: JsonObject?, written: JsonElement?): JsonObject? {
        val theirs = written as? JsonObject ?: return null
        if (mine == null) {
            // When nothing is stored locally, a remote tombstone is not imported. When something
            // is stored, any newer remote entry wins, tombstones included.
            if (theirs["cleared"].getBool() == true) return null
        } else if (!newer(theirs, mine)) {
            return null
        }
        return theirs
    }

    fun withEntry(settings: JsonObject, key: String, chat: String?, e: JsonObject): JsonObject {
        val assistants = ((settings[KEY].get("assistants") as? JsonObject) ?: emptyMap()).toMutableMap()
        val entry = ((assistants[key] as? JsonObject) ?: emptyMap()).toMutableMap()
        if (chat == null) {
            entry["own"] = e
        } else {
            val groups = ((entry["groups"] as? JsonObject) ?: emptyMap()).toMutableMap()
            groups[chat] = e
            entry["groups"] = JsonObject(groups)
        }
        assistants[key] = JsonObject(entry)
        return JsonObject(settings.toMutableMap().apply {
            put(KEY, buildJsonObject {
                put("v", 1)
                put("assistants", JsonObject(assistants))
            })
        })
    }

    fun withNewer(settings: JsonObject, key: String, chat: String?, theirs: JsonObject): JsonObject =
        toImport(entry(settings, key, chat), theirs)?.let { withEntry(settings, key, chat, it) } ?: settings

    /** The user-facing problem in a profile RPC reply, or null when it was accepted. */
    fun problem(r: JsonElement?, checkHistoryScope: Boolean = false): String? {
        if (r.get("ok").getBool() == true) {
            // A missing or string historyScopeVersion counts as 0. That falls below
            // HISTORY_SCOPE_VERSION, so the reply is reported as a problem when the history scope
            // is checked.
            val scope = (r.get("historyScopeVersion") as? JsonPrimitive)
                ?.takeIf { !it.isString }?.intOrNull ?: 0
            return if (checkHistoryScope && scope < HISTORY_SCOPE_VERSION) {
                "Обновите ZenmeRex на компьютере ассистента, чтобы применились настройки истории этой группы"
            } else {
                null
            }
        }
        // A reply that is not ok and has no errorCode is treated the same as "unsupported".
        return when (r.get("errorCode").getStr()) {
            null, "unsupported" ->
                "На компьютере ассистента старая версия ZenmeRex — настройки дойдут после обновления"
            "not-bound" ->
                "Ассистент ещё не подключился к этой группе на своём компьютере — настройки дойдут, как только подключится"
            "no-bot" ->
                "Ассистента ещё нет ни в одной группе — настройки дойдут, когда вы его добавите"
            else -> r.get("error").getStr()?.takeIf { it.isNotBlank() }
                ?: "Компьютер ассистента не принял настройки"
        }
    }

    // ── bounds ──

    /** Description length cap. */
    const val DESCRIPTION_MAX = 512

    /** The about text cap; longer text is cut to this length. */
    const val ABOUT_MAX = 2000

    /** Recent-turn window 5…200; outside the range snaps to default. */
    const val WINDOW_MIN = 5
    const val WINDOW_MAX = 200
    const val WINDOW_DEFAULT = 30

    // ── profile shape ──

    /** What the assistant reads from my groups. */
    enum class Sees(val id: String, val title: String) {
        Call("call", "Только обращение"),
        Selected("selected", "Сообщения выбранных"),
        Recent("raw", "Последние сообщения"),
    }

    /** Whom the assistant answers. */
    enum class Answers(val id: String, val title: String, val subtitle: String,
                       val risky: Boolean = false,
                       // Titles for trial mode.
                       val trialTitle: String? = null,
                       val trialSubtitle: String? = null) {
        Owner("owner", "Только мне",
            "Другие могут позвать — ответа не будет",
            trialTitle = "Только мне",
            trialSubtitle = "Другие могут позвать — ответа не будет"),
        Double("double", "Всем через двойника",
            "Вам отвечает ассистент лично, остальным — двойник: без вашей переписки и личной памяти"),
        Whitelist("whitelist", "Мне и выбранным",
            "Вам и выбранным людям — ассистент лично, остальным — двойник",
            trialTitle = "Мне и выбранным",
            trialSubtitle = "Выбранным — ассистент в клетке этой группы, остальные не будят"),
        Everyone("everyone", "Всем напрямую", "Ассистент лично отвечает всем — на свой страх и риск",
            risky = true,
            trialTitle = "Всем",
            trialSubtitle = "Всем — ассистент в клетке этой группы, с её ограничениями");

        /** In trial mode [Double] becomes [Everyone]. */
        fun inTrial(): Answers = if (this == Double) Everyone else this
    }

    /** How the assistant answers messages that piled up. */
    enum class Missed(val id: String, val title: String, val subtitle: String) {
        One("one", "Ответить одним сообщением",
            "Один ответ на всё, что накопилось, — только на то, что ещё нужно"),
        None("none", "Не отвечать", "Ответит только на новые обращения"),
        Each("each", "На каждое сообщение",
            "Отдельный ответ на каждое — так тратится больше лимита"),
    }

    /** How chatty the team is. */
    enum class BotTalk(val id: String, val title: String, val subtitle: String) {
        Short("short", "Коротко", "Два своих ответа ботам подряд"),
        Long("long", "Подольше", "До десяти — спор, игра, обсуждение"),
    }

    /** Memory areas a profile can name; sensitive ones are flagged. */
    enum class MemoryArea(val id: String, val title: String,
                          val subtitle: String, val sensitive: Boolean = false) {
        Work("работа", "Работа", "Задачи, проекты, договорённости по делу"),
        Home("дом", "Дом", "Быт, покупки, дела по дому"),
        People("люди", "Люди", "Кто есть кто, о ком шла речь"),
        Personal("личное", "Личное", "Всё, что не отнесено к другим областям", true),
        Health("здоровье", "Здоровье", "Самочувствие, врачи, лекарства", true),
        Money("деньги", "Деньги", "Траты, платежи, финансы", true),
        Relations("отношения", "Отношения", "Близкие и отношения", true),
        Where("где человек", "Где вы", "Где вы сейчас и куда едете", true),
    }

    /** Ready-made sets of profile settings. */
    enum class Preset(val title: String, val subtitle: String,
                      val build: (Profile) -> Profile) {
        Careful("Осторожно", "Только блокнот группы, коротко",
            { p -> p.copy(notebook = true, plane = false, react = true,
                          writeNotebook = true, toOwner = true, real = true,
                          burst = 3, botTalk = BotTalk.Short) }),
        Work("Работа", "Задачи проекта и блокнот, без болтовни",
            { p -> p.copy(notebook = true, plane = true, react = true,
                          writeNotebook = true, toOwner = true, real = true,
                          burst = 5, botTalk = BotTalk.Short) }),
        Chat("Поболтать", "Шутки, идеи, споры — без задач и личного",
            { p -> p.copy(notebook = false, plane = false, react = true,
                          writeNotebook = false, toOwner = false, real = true,
                          burst = 3, botTalk = BotTalk.Long) }),
    }

    // ── value type ──

    /** One assistant's team profile, own or for a group. */
    data class Profile(
        val notebook: Boolean = true,
        val plane: Boolean = false,
        val files: List<String> = emptyList(),
        val mcp: Map<String, Boolean> = emptyMap(),
        val react: Boolean = true,
        val writeNotebook: Boolean = true,
        val toOwner: Boolean = true,
        val real: Boolean = true,
        val burst: Int = 3,
        val refillMinutes: Int = 10,
        val botTalk: BotTalk = BotTalk.Short,
        val dailyUsd: Double = 2.0,
        val model: String? = null,
        val about: String = "",
        val at: Long = 0L,
        val answers: Answers = Answers.Owner,
        val sees: Sees = Sees.Call,
        val window: Int = TeamProfiles.WINDOW_DEFAULT,
        // Member ids answered personally with Answers.Whitelist.
        val answersWhitelist: List<String> = emptyList(),
        // Member ids whose messages are read with Sees.Selected.
        val seesWhitelist: List<String> = emptyList(),
        val missed: Missed = Missed.One,
        val effort: String? = null,
        val agent: String? = null,
        val provider: String? = null,
        val memoryAreas: List<String> = emptyList(),
        // Group-private membership generation.
        val membershipGeneration: Int? = null,
    ) {
        /**
         * A missing name counts as off.
         */
        fun mcpOn(name: String): Boolean = mcp[name] == true

        /** The starting point for a new group: whitelist answers fall back
         *  to owner-only, and sees, window, both whitelists and the
         *  membership generation are reset. */
        fun forNewGroup(): Profile = copy(
            answers = if (answers == Answers.Whitelist) Answers.Owner else answers,
            sees = Sees.Call, window = TeamProfiles.WINDOW_DEFAULT,
            answersWhitelist = emptyList(), seesWhitelist = emptyList(),
            membershipGeneration = null,
        )

        /** Applies a preset; the budget and model stay as they are. */
        fun with(p: Preset): Profile = p.build(this)

        fun toJson(): JsonObject {
            val seesIds = TeamProfiles.canonicalMemberIds(seesWhitelist)
            // Selected without any valid member falls back to Call.
            val sees = if (this.sees == Sees.Selected && seesIds.isEmpty()) Sees.Call else this.sees
            return buildJsonObject {
                put("knows", buildJsonObject {
                    put("notebook", notebook); put("plane", plane)
                    put("files", JsonArray(files.map { JsonPrimitive(it) }))
                })
                put("can", buildJsonObject {
                    // Writing the notebook is only stored as on while the notebook itself is on.
                    put("react", react); put("notebook", writeNotebook && notebook)
                    put("toOwner", toOwner); put("real", real)
                })
                put("limits", buildJsonObject {
                    put("burst", burst); put("refillMinutes", refillMinutes)
                    put("botTalk", botTalk.id)
                    put("dailyUsd", dailyUsd)
                })
                val mcpMap = JsonObject(
                    mcp.entries.sortedBy { it.key }.associate { it.key to JsonPrimitive(it.value) },
                )
                put("mcp", mcpMap)
                model?.let { put("model", it) }
                effort?.let { put("effort", it) }
                agent?.let { put("agent", it) }
                provider?.let { put("provider", buildJsonObject { put("key", it) }) }
                put("memoryAreas", JsonArray(memoryAreas.distinct().map {
                    JsonPrimitive(it)
                }))
                put("group", buildJsonObject {
                    put("answers", answers.id); put("sees", sees.id)
                    put("window", window); put("missed", missed.id)
                    put("answersWhitelist", JsonArray(TeamProfiles.canonicalMemberIds(answersWhitelist).map { JsonPrimitive(it) }))
                    put("seesWhitelist", JsonArray(seesIds.map { JsonPrimitive(it) }))
                    // A negative generation is omitted, so it reads back as null.
                    membershipGeneration?.takeIf { it >= 0 }?.let { put("membershipGeneration", it) }
                })
                // Blank text is omitted. of() then reads about as "", never taking it from base.
                if (about.isNotBlank()) put("about", about.take(TeamProfiles.ABOUT_MAX))
                put("at", at)
            }
        }

        companion object {
            /** Reads a profile; most missing or invalid fields come from [base]. */
            fun of(e: JsonElement?, base: Profile = Profile()): Profile {
                // A non-object returns base unchanged, including its at and generation.
                if (e !is JsonObject) return base
                val k = e["knows"]; val c = e["can"]
                val l = e["limits"]; val g = e["group"]
                val notebook = k.get("notebook").getBool() ?: base.notebook
                val seesListed = TeamProfiles.canonicalMemberIds(
                    g.get("seesWhitelist").getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
                )
                val sees = when (g.get("sees").getStr()) {
                    Sees.Recent.id -> Sees.Recent
                    Sees.Selected.id -> if (seesListed.isEmpty()) Sees.Call else Sees.Selected
                    else -> Sees.Call
                }
                return Profile(
                    notebook = notebook,
                    plane = k.get("plane").getBool() ?: base.plane,
                    files = k.get("files").getArr()?.mapNotNull { it.getStr()?.takeIf { s -> s.isNotBlank() } }
                        ?: base.files,
                    mcp = (e["mcp"] as? JsonObject)?.mapNotNull { (name, value) -> value.getBool()?.let { name to it } }?.toMap()
                        ?: base.mcp,
                    react = c.get("react").getBool() ?: base.react,
                    // Writing the notebook needs the notebook itself.
                    writeNotebook = notebook && (c.get("notebook").getBool() ?: base.writeNotebook),
                    toOwner = c.get("toOwner").getBool() ?: base.toOwner,
                    real = c.get("real").getBool() ?: base.real,
                    burst = l.get("burst").int(1, 20) ?: base.burst,
                    refillMinutes = l.get("refillMinutes").int(1, 1440) ?: base.refillMinutes,
                    botTalk = BotTalk.entries.find { b -> b.id == l.get("botTalk").getStr() } ?: base.botTalk,
                    dailyUsd = (l.get("dailyUsd") as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                        ?.takeIf { it in 0.0..1000.0 } ?: base.dailyUsd,
                    model = e["model"].getStr()?.takeIf { it.isNotBlank() } ?: base.model,
                    about = e["about"].getStr()?.take(TeamProfiles.ABOUT_MAX).orEmpty(),
                    at = e["at"].getLong() ?: base.at,
                    answers = Answers.entries.find { a ->
                        a.id == g.get("answers").getStr()
                    } ?: base.answers,
                    sees = sees,
                    window = g.get("window").int(TeamProfiles.WINDOW_MIN, TeamProfiles.WINDOW_MAX)
                        ?: TeamProfiles.WINDOW_DEFAULT,
                    // `whitelist` is read when `answersWhitelist` is absent.
                    answersWhitelist = TeamProfiles.canonicalMemberIds(
                        (g.get("answersWhitelist").getArr() ?: g.get("whitelist").getArr())
                            ?.mapNotNull { it.getStr() } ?: emptyList(),
                    ),
                    seesWhitelist = seesListed,
                    missed = Missed.entries.find { mi ->
                        mi.id == g.get("missed").getStr()
                    } ?: base.missed,
                    effort = e["effort"].getStr() ?: base.effort,
                    agent = e["agent"].getStr()?.takeIf { id -> id.matches(TeamProfiles.PLACE_AGENT) } ?: base.agent,
                    provider = e["provider"].get("key").getStr() ?: base.provider,
                    memoryAreas = e["memoryAreas"].getArr()?.mapNotNull { it.getStr()?.takeIf { s -> s.isNotBlank() } }
                        ?: base.memoryAreas,
                    membershipGeneration = TeamProfiles.generationOf(e),
                )
            }

            /** A non-string integer within [min]..[max], else null. */
            private fun JsonElement?.int(min: Int, max: Int): Int? =
                (this as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull?.takeIf { it in min..max }
        }
    }

    /** An edit from [before] to [after] that can be replayed on a newer profile. */
    data class ProfileEdit(val before: Profile, val after: Profile) {
        /** Applies the changed fields to [latest]. The sees fields and the
         *  answers fields are each taken together from [after] when any of
         *  them changed. */
        fun applyTo(latest: Profile): Profile {
            val beforeJson = before.toJson()
            val afterJson = after.toJson()
            val patched = patch(latest.toJson(), beforeJson, afterJson)
            // latest.toJson() always writes a group object, and patch only replaces it with
            // another object.
            val patchedGroup = patched["group"] as JsonObject
            val group = patchedGroup.toMutableMap()
            for (edit in listOf(
                listOf("sees", "window", "seesWhitelist"),
                listOf("answers", "answersWhitelist"),
            )) {
                // The sees fields and the answers fields are each copied from after as a whole
                // group when any one of them changed. For example, if the edit turns sees from
                // call into selected with whitelist [a], after's window also replaces latest's
                // window. Without this, a mixed result could be re-read as Call because the
                // whitelist came from another side.
                if (edit.any { key -> beforeJson["group"].get(key) != afterJson["group"].get(key) }) {
                    // toJson always writes every one of these keys, so each lookup finds a value.
                    edit.forEach { key -> group[key] = checkNotNull(afterJson["group"].get(key)) }
                }
            }
            // Fields missing from patched come from the defaults, not from latest.
            return Profile.of(JsonObject(patched + ("group" to JsonObject(group))))
        }

        /** Copies into [latest] every key that differs between [before] and
         *  [after], going into nested objects; `at` is left alone. */
        private fun patch(latest: JsonObject, before: JsonObject, after: JsonObject): JsonObject {
            val patched = latest.toMutableMap()
            // The union of keys lets a key that exists only in before, and was removed in after,
            // be removed from latest too.
            for (key in before.keys + after.keys) {
                // at is skipped, so the result keeps latest's timestamp.
                if (before[key] == after[key] || key == "at") continue
                val old = before[key]
                val new = after[key]
                if (new == null) patched.remove(key)
                else if (old is JsonObject && new is JsonObject) patched[key] = patch((patched[key] as? JsonObject) ?: JsonObject(emptyMap()), old, new)
                else patched[key] = new
            }
            return JsonObject(patched)
        }
    }
}
