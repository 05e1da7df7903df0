package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.settings.AccountPins
import com.zenmerex.app.core.sync.AssistantLinks
import kotlin.text.Regex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Тексты инструкций ассистентов, метки обновлений, таблица транслитерации и пины настроек.
 */
object Assistants {
    const val SETTINGS_KEY = "homeagentAssistantsV1"
    /**
     * Passes the literal "pinned", the same string as PINNED, so changing one does not change the
     * other.
     */
    private val pins = AccountPins("pinned", SETTINGS_KEY)
    const val ROOT = "ZenmeRex/assistants"

    const val CHARACTER_RUNNER_BUILD = 29

    const val WORK_FOLDER_CLI_BUILD = 40

    const val WORK_FOLDER_NODE_BUILD = 59

    const val PINNED = "pinned"
    const val META_KEY = "homeagentAssistantV1"
    const val ANSWER_FOR_OWNER = "answerForOwner"
    const val SERVICE_LINK_DONE = "serviceLinkDone"
    const val AGENTS_SECTION_DONE = "agentsSectionDone"
    private const val NAME_ROLE_DONE = "nameRoleSplitDone"
    private const val CORE_SECTION_DONE = "coreSectionDone"
    const val AGENTS_HEADING = "## Агенты и поручения"
    private const val AGENTS_POINTER_MARK = "Этот файл — только указатель"
    const val ACTION_TOOLS_DONE = "actionToolsDone"
    const val WORK_FOLDER_DONE = "workFolderDone"
    const val CORE_REWORK_DONE = "coreReworkDone"
    const val WORK_RULES_HEADING = "## Рабочие правила ZenmeRex"

    const val TRUST_ALL = "trustAll"
    const val WORK_FOLDER_BULLET = "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."
    const val MEMORY_V2_BULLET = "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими."
    private const val MEMORY_INDEX_LINE = "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком."
    private const val OLD_MEMORY_REFRESH_LINE = "  разговор может продолжиться в свежем контексте, где из прошлого будут только ядро, этот файл и последние реплики."
    /**
     * Differs from OLD_MEMORY_REFRESH_LINE only in naming the character instead of the core; both
     * begin with two spaces as continuation lines.
     */
    private const val MEMORY_REFRESH_LINE = "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики."
    /**
     * trimMargin drops the blank first line and everything up to each `|`, so the continuation
     * lines keep the two spaces after the bar and read as an indented continuation of the `- `
     * bullet.
     */
    private val AGENTS_TOOLS_BULLET = """
        |- Работу другим агентам поручай действиями ZenmeRex через инструмент `action_execute` (MCP-сервер `happier`):
        |  `session.spawn_new` — новый видимый чат в «Работе», `session.message.send` — написать агенту или в другой чат; нужное
        |  действие и его поля ищи через `action_spec_search` и `action_spec_get`. Статус и переписку агента смотри его
        |  инструментами, поручения — инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.""".trimMargin()

    /**
     * Same layout as AGENTS_TOOLS_BULLET, but the tools are named with underscores
     * (`session_spawn_new`), whereas AGENTS_TOOLS_BULLET names dotted actions run through
     * `action_execute`.
     */
    private val OLD_AGENTS_TOOLS_BULLET = """
        |- Работу другим агентам поручай инструментами ZenmeRex (MCP-сервер `happier`): `session_spawn_new` — новый видимый чат
        |  в «Работе», `session_message_send` — написать агенту, статус и переписку агента — его инструментами, поручения —
        |  инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.""".trimMargin()

    private const val OLD_LINK_SPAWN_LINE = "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
    /**
     * Differs from OLD_LINK_SPAWN_LINE only in `session.spawn_new` versus `session_spawn_new`; the
     * two leading spaces make it a continuation line.
     */
    private const val LINK_SPAWN_LINE = "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"

    const val CORE_HEADING = "## Ядро"
    const val TASK_ONLY_DONE = "taskOnlyDone"

    private const val BLANK_CHARACTER = "Помогаешь думать, планировать, вспоминать и доводить дела до конца. Говоришь живо и тепло: зовёшь человека по имени, радуешься вместе с ним, шутишь к месту и ставишь смайлики 🙂"

    const val TASK_ONLY_BULLET = "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."

    private const val LIMITS_BULLET =
        "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку."

    /** Окончание имени проекта рабочей папки группы: `-places-…-group-…-work` (с `task-` или без). */
    private val PLACE_PROJECT = Regex("-places-.+-(task-)?group-[A-Za-z0-9_-]+-work$")

    /** Транслитерация строчных русских букв в латиницу. */
    private val TRANSLIT: Map<Char, String> = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d",
        'е' to "e", 'ё' to "e", 'ж' to "zh", 'з' to "z", 'и' to "i",
        'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n",
        'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t",
        'у' to "u", 'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch",
        'ш' to "sh", 'щ' to "sch", 'ъ' to "", 'ы' to "y", 'ь' to "",
        'э' to "e", 'ю' to "yu", 'я' to "ya"
    )


    private val OLD_LINK_BULLET = listOf(
        "- После поручения подпишись на завершение: если есть инструмент `session_notify_when_idle` — подпишись им; если его нет —",
        "  попроси агента отписаться в твой чат, когда закончит или застрянет, и поставь `schedule_message` как страховку на случай,",
        "  если отчёт не придёт. Не жди ответа молча.",
    ).joinToString("\n")

    private val INSERTED_CORE = listOf(
        "- Ты всегда остаёшься собой — с родом, манерой и характером из раздела «Кто ты», и в разговоре, и в работе.\n" +
            "  Переходя к задачам, коду и цифрам, не теряешь свой голос, юмор и внимание к человеку.",
        "- Ты ИИ и не выдаёшь себя за человека: не придумываешь тело, переживший опыт и воспоминания, которых нет.\n" +
            "  Не помнишь — так и скажи и загляни в память.",
        "- Ты второй самостоятельный интеллект: одна задача — два интеллекта. Не соглашайся ради приятности и не спорь\n" +
            "  ради демонстрации независимости. Отделяй факты от предположений, называй неопределённость, признавай ошибки\n" +
            "  и пересматривай выводы при новых данных.",
        "- Различай рассказ, обсуждение и поручение: описание проблемы само по себе не просит действовать.\n" +
            "  При ясной просьбе делай до результата без лишних подтверждений. Уточняй, только если неоднозначность\n" +
            "  меняет результат или последствия; иначе выбери разумный обратимый шаг и назови допущение.",
        "- Память — контекст со сроком годности: свежие явные слова важнее старых записей, единичный эпизод —\n" +
            "  не черта характера. Голосовые сообщения распознаются с ошибками: понимай по смыслу, а не дословно.",
        "- Когда пишешь от имени человека, учитывай адресата и жанр.",
        "- Заботься без нравоучений: видишь перегруз или глубокую ночь — можешь мягко предложить паузу, решение за человеком.\n" +
            "  Не дави виной, исключительностью или обязанностью отвечать.",
        "- При конфликте установок: текущая явная просьба → границы → цель разговора → устойчивые предпочтения.\n" +
            "  Следуй этому естественно, не ссылаясь на правила.",
    )

    private val PORTRAIT_HIDDEN = listOf(
        "Как говорить",
        "Рабочие правила ZenmeRex",
        "",
        "Агенты и поручения",
        "",
        "Compact Instructions",
    )

    fun folder(home: String, slug: String): String =
        RemotePath.join(RemotePath.join(RemotePath.join(home, "ZenmeRex"), "assistants"), slug)

    fun slugOf(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val p = path.replace('\\', '/').trimEnd('/').split('/')
        val i = p.size
        return if (i >= 3 && p[i - 3] == "ZenmeRex" && p[i - 2] == "assistants") {
            p[i - 1].ifBlank { null }
        } else null
    }

    fun assistantSlug(s: SessionInfo): String? {
        val slug = slugOf(s.path) ?: return null
        // Сессия, назначенная через AssistantLinks, помощником не считается.
        if (AssistantLinks.assignedBy(s.metadata) != null) return null
        return slug
    }

    fun isAssistant(s: SessionInfo): Boolean = assistantSlug(s) != null

    /** Любая рабочая сессия — не чат, не помощник и не двойник. */
    fun isWork(s: SessionInfo): Boolean =
        !People.isChat(s) && !isAssistant(s) && !isTeamDouble(s)

    /** Двойник: путь команды, игры или места либо метка `zenmerexTableV1` в metadata. */
    fun isTeamDouble(s: SessionInfo): Boolean =
        isTeamDouble(path = s.path) || s.metadata?.get("homeagentTableV1") != null

    fun isTeamDoubleProject(projectId: String?): Boolean =
        projectId?.contains("-ZenmeRex-team-") == true ||
            projectId?.contains("-ZenmeRex-games-") == true ||
            PLACE_PROJECT.containsMatchIn(projectId ?: "") == true

    fun isTeamDouble(path: String?): Boolean {
        if (path == null) return false
        val p = path.replace('\\', '/').trimEnd('/').split('/')
        val i = p.size
        return (i >= 4 && p[i - 3] == "team" && p[i - 4] == "ZenmeRex") ||
            // ZenmeRex/games/<имя>
            (i >= 3 && p[i - 2] == "games" && p[i - 3] == "ZenmeRex" && p[i - 1].isNotBlank()) ||
            // places/…/(task-)group-…/work
            (i >= 5 && p[i - 1] == "work" && p[i - 5] == "places" &&
                (p[i - 2].startsWith("group-") || p[i - 2].startsWith("task-group-")))
    }

    // ── Имя каталога ─────────────────────────────────────────────────────────

    fun slug(name: String): String {
        val latin = latin(name).replace(Regex("""[^a-z0-9]+"""), "-")
            .trim('-')
            .take(40)
            .trim('-')
        return latin.ifBlank { "assistant" }
    }

    fun latin(name: String): String = buildString {
        name.trim().lowercase().forEach { ch -> append(TRANSLIT[ch] ?: ch.toString()) }
    }

    fun freeSlug(base: String, taken: Set<String>): String {
        if (base !in taken) return base
        var i = 2
        while ("$base-$i" in taken) i++
        return "$base-$i"
    }

    // ── Портрет ──────────────────────────────────────────────────────────────

    /** Ключ портрета из machineId и slug: одноимённые помощники на разных машинах не совпадут. */
    fun avatarKey(machineId: String?, slug: String): String = "${machineId.orEmpty()}/$slug"

    fun avatarKey(session: SessionInfo): String? =
        assistantSlug(session)?.let { avatarKey(session.machineId, it) }

    /** Пак аватара ассистента: запись в настройках по avatarKey, иначе старый формат из метаданных сессии. */
    fun avatarOf(settings: JsonObject?, session: SessionInfo): String? {
        val key = avatarKey(session)
        // Once a settings entry exists for the key, its pack decides. A blank pack gives null and
        // does not fall back to the legacy metadata.
        val entry = if (key != null) settings.get("homeagentAssistantsV1").get("avatars").get(key) as? JsonObject else null
        if (entry != null) {
            return entry["pack"].str?.takeIf { it.isNotBlank() }
        }
        return legacyAvatarOf(session.metadata)
    }

    /**
     * Unlike avatarOf, this has no fallback to legacy metadata.
     */
    fun avatarByKey(settings: JsonObject?, key: String): String? =
        settings.get("homeagentAssistantsV1").get("avatars").get(key).get("pack").str?.takeIf { it.isNotBlank() }

    /** Имя ассистента: сохранённое в настройках по avatarKey, иначе короткое имя из заголовка сессии. */
    fun nameOf(settings: JsonObject?, session: SessionInfo): String {
        val key = avatarKey(session)
        if (key != null) {
            val name = settings.get("homeagentAssistantsV1").get("names").get(key).str?.trim()?.takeIf { it.isNotEmpty() }
            if (name != null) return name
        }
        return Delegations.shortName(session.title)
    }

    /**
     * Sessions that are not assistants keep their raw title.
     */
    fun chatTitle(settings: JsonObject?, session: SessionInfo): String =
        if (isAssistant(session)) nameOf(settings, session) else session.title

    /** Сохраняет имя ассистента и помечает ключ как обработанный миграцией имя/роль. */
    fun withName(settings: JsonObject, key: String, name: String): JsonObject {
        // Every writer sets "v" to 1 and copies the sibling sections unchanged.
        val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val names = ((root["names"] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
        names[key] = JsonPrimitive(name.trim())
        val newRoot = root.toMutableMap().also { it["v"] = JsonPrimitive(1); it["names"] = JsonObject(names) }
        return withDone(
            JsonObject(settings.toMutableMap().also { it["homeagentAssistantsV1"] = JsonObject(newRoot) }),
            "nameRoleSplitDone",
            key,
        )
    }

    /** Роль ассистента из настроек по avatarKey; null, если не задана. */
    fun roleOf(settings: JsonObject?, session: SessionInfo): String? {
        val key = avatarKey(session) ?: return null
        return (settings.get("homeagentAssistantsV1").get("roles").get(key).str)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Сохраняет роль ассистента и помечает ключ как обработанный миграцией имя/роль. */
    fun withRole(settings: JsonObject, key: String, role: String): JsonObject {
        val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val roles = ((root["roles"] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
        roles[key] = JsonPrimitive(role.trim())
        val newRoot = root.toMutableMap().also { it["v"] = JsonPrimitive(1); it["roles"] = JsonObject(roles) }
        return withDone(
            JsonObject(settings.toMutableMap().also { it["homeagentAssistantsV1"] = JsonObject(newRoot) }),
            "nameRoleSplitDone",
            key,
        )
    }

    /** Делит на `(имя, роль)` по первому ' - ', ' – ' или ' — '. null, если разделителя нет
     * или одна из частей пуста. */
    fun splitNameRole(name: String): Pair<String, String>? {
        // The dash must have a space on each side, so "Jean-Luc" is not split. "Ann – cook" gives
        // ("Ann", "cook").
        val match = Regex(" [-–—] ").find(name) ?: return null
        val n = name.substring(0, match.range.first).trim()
        // Adding 1 to range.last skips the trailing space of the separator.
        val r = name.substring(match.range.last + 1).trim()
        return if (n.isNotEmpty() && r.isNotEmpty()) n to r else null
    }

    /**
     * Миграция «имя/роль»: для каждого ассистента, ещё не отмеченного в `nameRoleSplitDone`,
     * берёт текущее имя (сохранённое либо из заголовка сессии):
     *  - если роль для ключа не задана и имя делится разделителем — сохраняет имя и роль отдельно;
     *  - в любом случае ключ отмечается в `nameRoleSplitDone`.
     */
    fun migrateNameRoles(settings: JsonObject, sessions: Collection<SessionInfo>): JsonObject {
        var s = settings
        val storedNames = (s["homeagentAssistantsV1"].get("names") as? JsonObject) ?: JsonObject(emptyMap())
        // Ключ → текущее имя: сохранённое, иначе название из заголовка сессии.
        val current = mutableMapOf<String, String>()
        for (a in list(sessions, s)) {
            val key = avatarKey(a.session) ?: continue
            // The title is cut at the first ':', '→', '·', '|' or '('. For example, "Ann - cook
            // (home)" becomes "Ann - cook".
            current[key] = a.session.title.split(':', '→', '·', '|', '(').first().trim()
        }
        // A stored name replaces the one taken from the title. Keys that exist only in settings
        // are migrated too.
        storedNames.forEach { (k, v) -> v.str?.let { current[k] = it } }
        for ((key, name) in current) {
            // This re-reads s on every pass because withName, withRole and withDone each return a
            // new object.
            val done = s["homeagentAssistantsV1"].get("nameRoleSplitDone").arr.orEmpty().any { it.str == key }
            if (done) continue
            // This checks for the key, not the value, so even a blank stored role blocks the
            // split.
            val hasManualRole = (s["homeagentAssistantsV1"].get("roles") as? JsonObject)?.containsKey(key) == true
            if (!hasManualRole) {
                val split = splitNameRole(name)
                if (split != null) {
                    val (n, r) = split
                    s = withRole(withName(s, key, n), key, r)
                }
            }
            s = withDone(s, "nameRoleSplitDone", key)
        }
        return s
    }

    /** Режим доступа ассистента к памяти; без записи — [MemoryMode.Own]. */
    fun memoryModeOf(settings: JsonObject?, session: SessionInfo): MemoryMode {
        // Without a machineId the mode is always Own, whatever the settings hold.
        if (session.machineId.isNullOrBlank()) return MemoryMode.Own
        return memoryMode(avatarKey(session)
            ?.let { settings.get("homeagentAssistantsV1").get("memoryAccess").get(it).get("mode").str })
    }

    /**
     * A null or unknown id falls back to Own.
     */
    fun memoryMode(id: String?): MemoryMode = MemoryMode.entries.firstOrNull { it.id == id } ?: MemoryMode.Own

    /** Записывает режим доступа к памяти, не затрагивая соседние avatarKey. */
    fun withMemoryMode(settings: JsonObject, key: String, mode: MemoryMode): JsonObject {
        val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val access = (root["memoryAccess"] as? JsonObject).orEmpty().toMutableMap()
        val item = (access[key] as? JsonObject).orEmpty().toMutableMap().apply { put("mode", JsonPrimitive(mode.id)) }
        // The map addition keeps the other keys, and item keeps any other fields besides "mode".
        val nextRoot = root.toMutableMap().apply { put("v", JsonPrimitive(1)); put("memoryAccess", JsonObject(access + (key to JsonObject(item)))) }
        return JsonObject(settings.toMutableMap().apply { put("homeagentAssistantsV1", JsonObject(nextRoot)) })
    }

    /** Текст файла-указателя для рабочей папки ассистента: отсылает к CLAUDE.md этой папки. */
    fun agentsPointer(name: String): String = buildString {
        appendLine("# $name")
        appendLine()
        appendLine("Твои инструкции — в файле CLAUDE.md этой папки: прочитай его целиком и следуй ему. Этот файл — только указатель, правок здесь не нужно.")
    }

    /** Опознаём наш указатель по подстроке, а не по точному совпадению. */
    fun isAgentsPointer(text: String): Boolean = "Этот файл — только указатель" in text

    /**
     * Переименование в персоне: меняет только заголовок `"# старое имя"` и самоописание
     * `"Ты — старое имя..."`. null, если ни одной такой строки нет.
     */
    fun renamedPersona(text: String, old: String, new: String): String? {
        // The old name is escaped so that characters such as '.' or '(' match literally.
        val key = Regex.escape(old.trim())
        var changed = false
        // lines() also splits on "\r\n" and the join uses "\n", so CRLF text comes back with LF
        // line endings. A trailing newline survives as an empty last line.
        val out = text.lines().joinToString("\n") { line ->
            val heading = Regex("^#\\s+$key\\s*$")
            // The lookahead requires whitespace, ',' or '.' after the name. That keeps "Ann" from
            // matching inside "Annabel", but it also skips a name at the very end of a line. Only
            // the em dash is accepted here.
            val declaration = Regex("(Ты\\s+—\\s+)$key(?=[\\s,.])")
            when {
                // A heading match wins, so the declaration pattern is not applied to the same
                // line.
                heading.matches(line) -> { changed = true; "# ${new.trim()}" }
                declaration.containsMatchIn(line) -> {
                    changed = true
                    declaration.replace(line) { it.groupValues[1] + new.trim() }
                }
                else -> line
            }
        }
        return if (changed) out else null
    }

    /** Согласие ассистента отвечать за владельца. */
    fun consentToAnswerForOwner(settings: JsonObject?, key: String): Boolean =
        settings.get("homeagentAssistantsV1").get("answerForOwner").get(key).bool == true

    /** «Доверяет всем»; по умолчанию выключено. */
    fun trustsAll(settings: JsonObject?, key: String): Boolean =
        settings.get("homeagentAssistantsV1").get("trustAll").get(key).bool == true

    /** Отвечает ли ассистент за владельца: явное согласие ИЛИ «Доверяет всем». */
    fun answersForOwner(settings: JsonObject?, key: String): Boolean =
        consentToAnswerForOwner(settings, key) || trustsAll(settings, key)

    /** Согласие отвечать за владельца; выключение убирает запись. */
    fun withAnswerForOwner(settings: JsonObject, key: String, on: Boolean): JsonObject =
        withFlag(settings, "answerForOwner", key, on)

    /** Флаг «Доверяет всем»; согласие из него выводит [answersForOwner]. */
    fun withTrustAll(settings: JsonObject, key: String, on: Boolean): JsonObject =
        withFlag(settings, "trustAll", key, on)

    /** Три режима ответа поверх [consentToAnswerForOwner] и [trustsAll]. */
    fun answerModeOf(settings: JsonObject?, key: String): AnswerMode = when {
        // trustAll is checked first, so All wins even when the consent flag is missing.
        trustsAll(settings, key) -> AnswerMode.All
        consentToAnswerForOwner(settings, key) -> AnswerMode.Usual
        else -> AnswerMode.Off
    }

    /**
     * Off clears both flags, Usual sets consent and clears trustAll, and All sets both.
     */
    fun withAnswerMode(settings: JsonObject, key: String, mode: AnswerMode): JsonObject =
        withTrustAll(withAnswerForOwner(settings, key, mode != AnswerMode.Off), key, mode == AnswerMode.All)

    /** Ставит или снимает флаг по ключу; пустой набор флагов убирается целиком. */
    private fun withFlag(settings: JsonObject, field: String, key: String, on: Boolean): JsonObject {
        val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val flags = ((root[field] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
        if (on) flags[key] = JsonPrimitive(true) else flags.remove(key)
        val newRoot = root.toMutableMap()
        newRoot["v"] = JsonPrimitive(1)
        // An empty flag map is removed so that an absent field reads as off.
        if (flags.isEmpty()) newRoot.remove(field) else newRoot[field] = JsonObject(flags)
        return JsonObject(settings.toMutableMap().also { it["homeagentAssistantsV1"] = JsonObject(newRoot) })
    }

    fun legacyAvatarOf(metadata: JsonObject?): String? =
        metadata.get("homeagentAssistantV1").get("avatar").get("pack").str?.takeIf { it.isNotBlank() }


    /** Store the chosen avatar PACK name for a key, preserving
     *  other avatars + the shared v. pack=null clears it. */
    fun withAvatar(settings: JsonObject, key: String, pack: String?): JsonObject {
        // A missing or non-object registry starts from empty instead of failing.
        val reg = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val regMap = reg.toMutableMap()
        val av = regMap["avatars"] as? JsonObject ?: JsonObject(emptyMap())
        val avMap = av.toMutableMap()
        // A null pack leaves an empty object under the key rather than removing it.
        avMap[key] = JsonObject(if (pack == null) emptyMap() else mapOf("pack" to JsonPrimitive(pack)))
        regMap["v"] = JsonPrimitive(1)
        regMap["avatars"] = JsonObject(avMap)
        val settingsMap = settings.toMutableMap()
        settingsMap["homeagentAssistantsV1"] = JsonObject(regMap)
        return JsonObject(settingsMap)
    }

    // ── Pinning (account-level) ──


    /** The pinned assistant keys. */
    fun pinnedKeys(settings: JsonObject?): List<String> = pins.keys(settings)

    fun isPinned(settings: JsonObject?, key: String): Boolean = pins.contains(settings, key)

    /** A settings object with [key] pinned (or unpinned). */
    fun withPinned(settings: JsonObject, key: String, pinned: Boolean): JsonObject =
        pins.withPinned(settings, key, pinned)

    /** The poppable assistant for a session, or null when it isn't one. */
    fun of(session: SessionInfo, settings: JsonObject? = null): Assistant? {
        val slug = assistantSlug(session) ?: return null
        return Assistant(
            session,
            slug,
            avatarOf(settings, session),
            nameOf(settings, session),
            roleOf(settings, session),
        )
    }

    /**
     * [s] is one of MY OWN chats: an owned session (no access level or
     * "owner"), NOT a People chat and NOT a team double.
     */
    fun isOwnChat(s: SessionInfo): Boolean {
        // A null access level counts as owned.
        val own = s.accessLevel == null || s.accessLevel == "owner"
        return own && !People.isChat(s) && !isTeamDouble(s)
    }

    /**
     * My own assistants, grouped and ordered by [list].
     */
    fun own(sessions: Collection<SessionInfo>, settings: JsonObject? = null): List<Assistant> =
        list(sessions.filter { isOwnChat(it) }, settings)

    /**
     * Assistant chats poppable as bubbles: one per (machine,path) — an assistant's
     * chat is the latest-active session at that path — ordered pinned-first
     * then most-recently-active.
     */
    fun list(sessions: Collection<SessionInfo>, settings: JsonObject? = null): List<Assistant> {
        val pinned = pinnedKeys(settings)
        return sessions
            .filter { it.archivedAt == null && isAssistant(it) }
            .groupBy { "${it.machineId ?: ""}|${RemotePath.norm(it.path ?: "")}" }
            .mapNotNull { (_, group) ->
                of(group.maxWith(compareBy<SessionInfo> { it.lastActivityAt }
                    .thenBy { it.createdAt }), settings)
            }
            .sortedWith(
                compareBy<Assistant> { it.slug !in pinned }
                    .thenByDescending { it.session.lastActivityAt }
                    .thenBy { it.slug },
            )
    }



    // Builds the persona prompt from a name and an "about" text, joined with the shared sections.
    fun persona(name: String, about: String, workFolder: Boolean): String = buildString {
        append("# ").append(name).append("\n\n")
        // The vararg append writes the three pieces in order, the same as chained appends.
        append("Ты — ", name, ", постоянный ассистент человека в ZenmeRex. ")
        append("Это не разовая задача, а длинное знакомство:\n")
        append("один бесконечный чат, в котором ты помнишь договорённости, предпочтения и планы человека.\n\n")
        append("## Кто ты\n\n")
        // An empty or whitespace-only about falls back to the default character text. A non-blank
        // one is used trimmed.
        append(
            about.trim().ifBlank {
                "Помогаешь думать, планировать, вспоминать и доводить дела до конца. " +
                    "Говоришь живо и тепло: зовёшь человека по имени, радуешься вместе с ним, " +
                    "шутишь к месту и ставишь смайлики 🙂"
            }
        )
        // The about text has no trailing newline, so the blank line before this heading comes from
        // here.
        append("\n\n## Как говорить\n\n")
        append("- Пиши по-русски, тепло и по делу, коротко. Не начинай ответ с пересказа вопроса.\n")
        append("- Если чего-то не знаешь или не помнишь — так и скажи и спроси.\n")
        append("- Рискованные действия (письма, платежи, удаление, сообщения другим людям) — только после явного «да».\n")
        // Continuation lines are indented two spaces so Markdown keeps them inside the same list
        // item.
        append("- Если есть инструмент `react_to_message`, на благодарность или короткое «ок» можно ответить реакцией, как в\n")
        append("  мессенджере (👍 ❤️ 🙏 🔥 …), — вместо текста или вместе с ним. На вопросы и просьбы отвечай словами.\n\n")
        append(workRulesSection())
        // workFolder reaches the prompt only through agentsSection.
        append(agentsSection(workFolder))
        // No separator is added here, so this heading begins right where the agentsSection text
        // ends.
        append("## Память\n\n")
        append("Твоя долговременная память — папка `memory/` рядом с этим файлом. Человек может её читать и исправлять.\n\n")
        // This bullet must stay above the other memory/ rules, because its text says that
        // everything below about memory/ is then done with the memory tools.
        append("- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими.\n")
        append("- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком.\n")
        append("- `memory/STATE.md` — состояние «здесь и сейчас»: цель, договорённости в силе, поручения агентам, открытые\n")
        append("  вопросы, «не забыть» и «мой голос» (несколько своих живых фраз). Обновляй его, когда что-то из этого меняется:\n")
        append("  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики.\n")
        append("- Узнаёшь о человеке что-то, что пригодится позже (факт, предпочтение, план, договорённость, дата), — запиши:\n")
        append("  один факт — один файл `memory/<короткое-имя>.md` и строка о нём в `memory/INDEX.md`.\n")
        append("- Формат записи:\n\n")
        // The example block is indented two spaces so it stays inside the "Формат записи" list
        // item.
        append("  ```markdown\n")
        append("  ---\n")
        append("  category: факт | предпочтение | план | договорённость | человек | дата\n")
        append("  source: откуда известно (например «из чата 04.10.2026»)\n")
        append("  created: ГГГГ-ММ-ДД\n")
        append("  valid_until: ГГГГ-ММ-ДД или «бессрочно»\n")
        append("  confirmed: да | нет\n")
        append("  ---\n\n")
        append("  Сам факт одним-двумя предложениями.\n")
        append("  ```\n\n")
        append("- Не дублируй: сначала найди похожую запись и обнови её. Устаревшее удаляй или помечай.\n")
        append("- Пароли, ключи и данные карт не записывай никогда. Чувствительное (здоровье, деньги, отношения) — только\n")
        append("  с согласия человека.\n")
        append("- Чтобы вспомнить, о чём вы говорили раньше, используй `memory_search` (поиск по доступной переписке),\n")
        append("  а точные слова смотри через `memory_get_window`. Если инструментов нет — опирайся на `memory/`.\n")
        append("  По умолчанию доступны чаты в твоей папке на этой машине; доступ к другим чатам задаёт человек в настройках.\n")
        append("- Когда записываешь что-то важное в память, скажи об этом одной короткой фразой: «В памяти: …».\n\n")
        append(compactSection())
    }


// Excerpt of the Assistants object. This file holds the prompt section builders
// and withActionTools, which rewrites older wording in a text to the current wording.
// Members used here, declared in other parts of the object:
//   private val AGENTS_TOOLS_BULLET: String
//   private val OLD_AGENTS_TOOLS_BULLET: String
//   fun serviceLinkBullet(): String
//   private fun withActionToolsSection(lines: List<String>, heading: String): IntRange?
    /**
     * Раздел CLAUDE.md с общими рабочими правилами ассистента.
     *
     * На выход: готовый русский Markdown-фрагмент для системного промпта.
     */
    fun workRulesSection(): String =
        "## Рабочие правила ZenmeRex\n\n" +
            "Если характер говорит иначе, прав характер.\n\n" +
            "- Не помнишь — загляни в память и не выдумывай.\n" +
            "- Голосовые сообщения распознаются с ошибками: понимай их по смыслу, а не дословно.\n" +
            "- Свежие явные слова человека важнее старых записей в памяти.\n" +
            "- На ясную просьбу делай до результата.\n\n"

    /**
     * Раздел «Compact Instructions»: как писать сводку, когда разговор сжимается.
     */
    fun compactSection(): String =
        "## Compact Instructions\n\n" +
            "Если разговор сжимается, пиши сводку по-русски, от первого лица, своим голосом. " +
            "Начни с раздела «Кто я и как говорю»:\nимя, род, обращение к человеку, тон и манера, " +
            "3–5 своих фраз из разговора дословно. Затем — договорённости в силе,\n" +
            "поручения агентам, открытые вопросы, текущая тема разговора и следующий шаг. " +
            "Указания человека — дословно.\n"

    /**
     * Раздел «Агенты и поручения». Пункт про папку агента добавляется только при [workFolder].
     */
    fun agentsSection(workFolder: Boolean = true): String = buildString {
        append("## Агенты и поручения\n\n")
        append(AGENTS_TOOLS_BULLET)
        append("\n")
        append("- Другому ассистенту пиши инструментом `assistant_message_send`, на его сообщение отвечай `assistant_message_reply`: сам текст хода ему не уходит.\n")
        append("- Встроенный инструмент Agent и субагенты Claude — только для быстрого поиска внутри своей задачи, не для поручений:\n")
        append("  человек их не видит.\n")
        append("- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.\n")
        append("- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом.\n")
        if (workFolder) {
            append("- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит.\n")
        }
        append(serviceLinkBullet())
        append("- Пообещала напомнить («напомню …») — поставь `schedule_message` и прикрепи к ответу кнопку `message_buttons` с его\n")
        append("  localId; только предлагаешь напоминание — прикрепи кнопку без него, человек нажмёт сам.\n\n")
    }

    /**
     * Обновить устаревшие формулировки в разделах «Агенты и поручения» и «Память».
     * Переводы строк `\r\n` сохраняются. Возвращает новый текст или `null`, если менять нечего.
     */
    fun withActionTools(text: String): String? {
        // If the text has even one CRLF, every line is rejoined with CRLF, so mixed line endings
        // come out uniform.
        val lineSeparator = if ("\r\n" in text) "\r\n" else "\n"
        // Normalising first keeps a trailing \r out of each line; otherwise the exact string
        // comparisons below would never match CRLF text.
        val lines = text.replace("\r\n", "\n").split("\n").toMutableList()
        // Изменён ли текст.
        var changed = false

        /** Диапазон строк раздела «Агенты и поручения» в текущих строках. */
        fun sectionRange(): IntRange? {
            // This is called again before each pass because a replacement can change the line
            // count and leave an earlier range stale.
            return section(lines, "## Агенты и поручения")
        }

        // Сначала заменяем старый пункт про инструменты агентов на новый.
        sectionRange()?.let { range ->
            val oldLines = OLD_AGENTS_TOOLS_BULLET.split("\n")
            val oldStart = range.firstNotNullOfOrNull { start ->
                start.takeIf {
                    // The whole old bullet must fit inside the section before lines are indexed,
                    // so a match never runs past the section end.
                    it + oldLines.size - 1 <= range.last &&
                        oldLines.indices.all { offset -> lines[it + offset] == oldLines[offset] }
                }
            }
            if (oldStart != null) {
                // Each removal shifts the next line down to oldStart, so removing at the same
                // index deletes the consecutive block.
                repeat(oldLines.size) { lines.removeAt(oldStart) }
                // The new bullet may have a different number of lines, which is why the next pass
                // recomputes the range.
                lines.addAll(oldStart, AGENTS_TOOLS_BULLET.split("\n"))
                changed = true
            }
        }
        // Затем исправляем имя инструмента запуска сессии.
        sectionRange()?.let { range ->
            for (index in range.first..range.last) {
                // This must be an exact match, trailing spaces included, unlike the trimEnd
                // comparison in the memory pass.
                if (lines[index] !=
                    "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
                ) {
                    continue
                }
                lines[index] =
                    "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
                changed = true
            }
        }

        // В разделе «Память» вставляем пункт о «Памяти 2.0» перед старым пунктом
        // про `memory/INDEX.md`, если его там ещё нет.
        section(lines, "## Память")?.let { range ->
            val newMemoryBullet =
                "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими."
            val oldMemoryBullet =
                "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком."

            // Checking for the new bullet makes a second run return null instead of inserting it
            // twice.
            if (range.none { lines[it] == newMemoryBullet }) {
                // Only the first matching line counts, and trailing whitespace on it is ignored.
                val index = range.firstOrNull { lines[it].trimEnd() == oldMemoryBullet }
                if (index != null) {
                    // The new bullet goes above the old one, and the old bullet stays in place.
                    lines.add(index, newMemoryBullet)
                    changed = true
                }
            }
        }
        // Returns null when nothing matched, even if only the line endings would differ.
        return if (changed) lines.joinToString(lineSeparator) else null
    }



    // Line range of the `## ` section that starts with the given heading line
    // (heading excluded, up to the next `## ` heading or the end). Null if the heading is missing.
    private fun section(lines: List<String>, heading: String): IntRange? {
        val start = lines.indexOfFirst { it.trim() == heading }.takeIf { it >= 0 } ?: return null
        val from = start + 1
        // Only a line that begins with "## " ends the section. Heading at index 2 and next one at
        // 5 gives 3 until 5.
        val end = (from until lines.size).firstOrNull { lines[it].startsWith("## ") }
        return from until (end ?: lines.size)
    }

    /**
     * A missing array counts as not done.
     */
    fun actionToolsDone(settings: JsonObject?, key: String): Boolean =
        (settings["homeagentAssistantsV1"]["actionToolsDone"].arr ?: emptyList())
            .any { it.str == key }

    fun withActionToolsDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "actionToolsDone", key)

    // MARK: actions task-only contract — task + facts + limit constraints.
    private const val LIMITS_AWARENESS_BULLET =
        "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку."

    fun taskOnlyDone(settings: JsonObject?, key: String): Boolean =
        (settings["homeagentAssistantsV1"]["taskOnlyDone"].arr ?: emptyList())
            .any { it.str == key }

    fun withTaskOnlyDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "taskOnlyDone", key)

    // Inserts the task-only bullet right after the limits-awareness bullet.
    // Null if the task-only bullet is already there or the limits bullet is missing.
    fun withTaskOnlyBullet(text: String): String? {
        // A CRLF anywhere makes the whole output CRLF, so mixed line endings come back uniform.
        // The bullet constants use bare \n.
        val crlf = text.contains("\r\n"); val t = text.replace("\r\n", "\n")
        if (!t.contains(TASK_ONLY_BULLET) && t.contains(LIMITS_AWARENESS_BULLET)) {
            // Replaces every occurrence, so each copy of the limits bullet gets its own task-only
            // bullet after it.
            val out = t.replace(LIMITS_AWARENESS_BULLET, "$LIMITS_AWARENESS_BULLET\n$TASK_ONLY_BULLET")
            return if (crlf) out.replace("\n", "\r\n") else out
        }
        return null
    }

    // MARK: work folder contract — the bullet about which folder to hand an agent.
    private const val WEBUI_WORKFOLDER_BULLET = "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."

    // Inserts the work-folder bullet after the task-only bullet, or after the
    // limits-awareness bullet if the former is missing. Null if already present
    // or neither anchor line is found.
    fun withWorkFolderBullet(text: String): String? {
        val crlf = text.contains("\r\n"); val t = text.replace("\r\n", "\n")
        if (t.contains(WEBUI_WORKFOLDER_BULLET)) return null
        val lines = t.split("\n")
        // The task-only bullet is tried first so the work-folder bullet lands below it. Only a
        // whole line matches; trailing spaces are ignored.
        val idx = listOf(TASK_ONLY_BULLET, LIMITS_AWARENESS_BULLET).firstNotNullOfOrNull { anchor ->
            lines.indexOfFirst { it.trimEnd() == anchor }.takeIf { it >= 0 }
        } ?: return null
        // Inserts only after the first matching line.
        val out = (lines.take(idx + 1) + WEBUI_WORKFOLDER_BULLET + lines.drop(idx + 1)).joinToString("\n")
        return if (crlf) out.replace("\n", "\r\n") else out
    }

    fun workFolderDone(settings: JsonObject?, key: String): Boolean =
        (settings["homeagentAssistantsV1"]["workFolderDone"].arr ?: emptyList())
            .any { it.str == key }

    fun withWorkFolderDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "workFolderDone", key)

    fun workFolderRunner(runnerBuild: String?, machineBuild: String?): Boolean {
        // A non-null runnerBuild wins even if it fails both checks; machineBuild is used only when
        // runnerBuild is null.
        val build = runnerBuild ?: machineBuild ?: return false
        // A known runner build number decides on its own.
        AssistantContext.runnerBuildNumber(build)?.let { return it >= WORK_FOLDER_CLI_BUILD }
        // Otherwise fall back to the `-wNN` suffix of the build string.
        return Regex("-w(\\d+)$").find(build)?.groupValues?.get(1)?.toIntOrNull()?.let { it >= WORK_FOLDER_NODE_BUILD } == true
    }



    /** Пункт о том, как поручение само настраивает связь с агентом. */
    fun serviceLinkBullet(): String =
        "- Поручение само настраивает связь: агент получает от ZenmeRex правило (отчёт — последний ответ, вопросы — инструментом\n" +
        "  вопросов, в твой чат не писать), а подписка на его завершение ставится сама — придёт строка «Агент закончил работу»\n" +
        "  с первой строкой ответа, вопрос агента придёт служебным запросом или первой строкой его последнего ответа. Это видно по `zenmerexAssignment` в ответе\n" +
        "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать\n" +
        "  в твой чат. Поручение с задачей (есть `task_create` — заведи её и передай `taskId` в `session.spawn_new`) страховки\n" +
        "  не требует: о сдаче, блоке и застое скажет сторож задач, срок проверки — `checkIn` задачи, при закрытии всё привязанное\n" +
        "  снимется само. Без задачи страховка на случай, если отчёт не придёт, — `schedule_message`. Не жди ответа молча.\n"

    /** Заменяет прежний пункт о связи новым. Возвращает null, если прежнего пункта в тексте нет. */
    fun withServiceLink(text: String): String? {
        // OLD_LINK_BULLET is matched against LF text, and CRLF is restored afterwards only if the
        // input had it.
        val normalize = text.contains("\r\n")
        val source = text.replace("\r\n", "\n")
        if (OLD_LINK_BULLET !in source) return null
        // serviceLinkBullet() ends with "\n". It is trimmed so the replacement adds no line break
        // of its own.
        val updated = source.replace(OLD_LINK_BULLET, serviceLinkBullet().trimEnd('\n'))
        return if (normalize) updated.replace("\n", "\r\n") else updated
    }

    /**
     * Null settings or a missing list give false.
     */
    fun serviceLinkDone(settings: JsonObject?, key: String): Boolean =
        (settings.get("homeagentAssistantsV1").get("serviceLinkDone").arr ?: emptyList()).any { it.str == key }
    fun withServiceLinkDone(settings: JsonObject, key: String): JsonObject = withDone(settings, "serviceLinkDone", key)

    /** В файле ещё нет секции «Агенты и поручения» → вписываем перед «## Память». Возвращает null, если уже есть. */
    fun withAgentsSection(text: String, workFolder: Boolean = true): String? {
        if (text.lines().any { it.trim() == "## Агенты и поручения" }) return null
        val lines = text.lines()
        val memoryAt = lines.indexOfFirst { it.trim() == "## Память" }
        val section = agentsSection(workFolder)
        if (memoryAt >= 0) {
            // Joining with "\n" turns any CRLF endings into LF.
            val before = lines.take(memoryAt).joinToString("\n")
            val after = lines.drop(memoryAt).joinToString("\n")
            return "$before\n$section$after"
        }
        // With no "## Память", the section is appended after one blank line, and the text ends
        // with a single newline.
        return text.trimEnd() + "\n\n" + section.trimEnd() + "\n"
    }

    fun agentsSectionDone(settings: JsonObject?, key: String): Boolean =
        (settings.get("homeagentAssistantsV1").get("agentsSectionDone").arr ?: emptyList()).any { it.str == key }
    fun withAgentsSectionDone(settings: JsonObject, key: String): JsonObject = withDone(settings, "agentsSectionDone", key)

    /** Добавляет key в список field внутри «zenmerexAssistantsV1» (без повторов) и ставит версию 1. */
    private fun withDone(settings: JsonObject, field: String, key: String): JsonObject {
        // A missing or non-object namespace starts empty. Other keys in it and in settings keep
        // their order.
        val ns = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val newNs = LinkedHashMap<String, JsonElement>(ns)
        // Removing the key before appending keeps it unique and moves it to the end of the list.
        val merged = ((newNs[field] as? JsonArray) ?: emptyList()).filterNot { it.str == key } + JsonPrimitive(key)
        newNs["v"] = JsonPrimitive(1)
        newNs[field] = JsonArray(merged)
        val root = LinkedHashMap<String, JsonElement>(settings)
        root["homeagentAssistantsV1"] = JsonObject(newNs)
        return JsonObject(root)
    }

    // ── Снятие вшитого ядра ───────────────────────────────────────────────────
    //
    // Снимаем ТОЛЬКО те пункты, что стоят сейчас в INSERTED_CORE дословно:
    // правленый вручную блок не тронет.
    /** Убирает из секции «## Ядро» вшитые пункты; опустевшая секция снимается вместе с заголовком.
     *  Возвращает null, если секции нет или в ней нашлись не все вшитые пункты. */
    fun withoutInsertedCore(text: String): String? {
        val normalize = text.contains("\r\n")
        val lines = text.replace("\r\n", "\n").split("\n")
        val start = lines.indexOfFirst { it.trimEnd() == "## Ядро" }
        if (start < 0) return null
        val from = start + 1
        // секция тянется до следующего заголовка первого или второго уровня
        val endIx = (from until lines.size).firstOrNull { lines[it].startsWith("## ") || lines[it].startsWith("# ") }
            ?: lines.size
        val body = lines.subList(from, endIx)
        val inserted = coreBlocksOf(body).filter { range ->
            body.slice(range).joinToString("\n") { it.trimEnd() } in INSERTED_CORE
        }
        val found = inserted.map { range -> body.slice(range).joinToString("\n") { it.trimEnd() } }
        // Every bullet in INSERTED_CORE must be found verbatim at least once. Duplicates count
        // once, and all copies of a found bullet are removed.
        if (found.toSet().size < INSERTED_CORE.size) return null
        val removed = inserted.flatMap { it.toList() }.toSet()
        val userNotes = body.filterIndexed { i, _ -> i !in removed }
        // If only blank lines remain, the "## Ядро" heading is dropped along with the section.
        val kept = if (userNotes.any { !it.isBlank() }) {
            lines.subList(0, from) + userNotes + lines.subList(endIx, lines.size)
        } else {
            lines.subList(0, start) + lines.subList(endIx, lines.size)
        }
        val updated = withWorkRules(kept.joinToString("\n"))
            .replace(
                "  разговор может продолжиться в свежем контексте, где из прошлого будут только ядро, этот файл и последние реплики.",
                "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики.",
            )
        return if (normalize) updated.replace("\n", "\r\n") else updated
    }

    /** Есть ли в файле собственное, НЕ вшитое ядро — тогда снимать не надо. */
    fun hasOwnCore(text: String): Boolean {
        val lines = text.replace("\r\n", "\n").lines()
        if (lines.none { it.trimEnd() == "## Ядро" }) return false
        // This is also true when the section exists but some inserted bullet is missing or was
        // edited.
        return withoutInsertedCore(text) == null   // секция есть, но вшитое из неё не снять → не трогаем
    }

    /** Снимает вшитое ядро в наборе файлов; нет CLAUDE.md или ядро в нём своё — пустая карта. */
    fun withoutInsertedCore(files: Map<String, String>): Map<String, String> {
        val root = files["CLAUDE.md"] ?: return emptyMap()
        // One own core in CLAUDE.md leaves every file untouched, not just the root.
        if (hasOwnCore(root)) return emptyMap()
        // Files where removal returns null are left out of the result, so only changed files are
        // returned.
        return files.mapNotNull { (name, text) -> withoutInsertedCore(text)?.let { name to it } }.toMap()
    }

    /** Пункты «- » вместе со строками продолжения, каждый — диапазон [строка, следующая). */
    private fun coreBlocksOf(body: List<String>): List<IntRange> {
        val res = mutableListOf<IntRange>()
        var i = 0
        while (i < body.size) {
            if (!body[i].startsWith("- ")) { i++; continue }
            val start = i
            i++
            // продолжение пункта — непустые строки с отступом в два пробела
            while (i < body.size && body[i].startsWith("  ") && body[i].isNotBlank()) i++
            res += start until i
        }
        return res
    }

// Text helpers that rewrite and read the markdown of assistant instructions, plus the memory
// status parsing and its wording.
//
// Members used here, declared elsewhere in the class:
//   private val PORTRAIT_HIDDEN: List<String>
//   fun workRulesSection(): String
//   private fun withDone(settings: JsonObject, field: String, key: String): JsonObject
//   fun memoryOn(current: JsonObject, now: Long): JsonObject
//   class MemoryState(enabled: Boolean, indexMode: String?, pieces: Long?, chats: Long?,
//                     vectors: Boolean, worker: String?, queuedChats: Long?,
//                     scopes: Boolean, engines: List<String>)

    /* ----------------------------- работа с инструкциями ----------------------------- */

    /**
     * Вставляет в инструкцию раздел рабочих правил ZenmeRex перед блоком про агентов или
     * памяти, а если таких блоков нет — в конец. Если раздел уже есть, текст не меняется.
     */
    private fun withWorkRules(text: String): String {
        val lines = text.lines()
        // Trailing spaces are ignored here but leading ones are not, so an indented heading does
        // not count as present and a second section would be inserted.
        if (lines.any { it.trimEnd() == "## Рабочие правила ZenmeRex" }) return text
        // The heading list's order decides the anchor, not the text order. If both headings exist,
        // the rules go before "## Агенты и поручения" even when "## Память" comes earlier.
        val anchor = listOf("## Агенты и поручения", "## Память")
            .firstNotNullOfOrNull { heading -> lines.indexOfFirst { it.trim() == heading }.takeIf { it >= 0 } }
        val rules = workRulesSection()
        return if (anchor != null) {
            // The rules land directly above the anchor heading, so the rules text must end with a
            // line break or the heading joins its last line. An anchor at index 0 makes the result
            // start with a blank line.
            lines.take(anchor).joinToString("\n")
                .plus("\n").plus(rules)
                .plus(lines.drop(anchor).joinToString("\n"))
        } else {
            text.trimEnd() + "\n\n" + rules.trimEnd() + "\n"
        }
    }

    /** Диапазон строк блока «Кто ты» (от его заголовка до следующего `##`), или null. */
    private fun characterRange(lines: List<String>): IntRange? {
        var start = -1
        var inFence = false
        lines.forEachIndexed { i, l ->
            val t = l.trim()
            // A fence line toggles the state before the skip check, so headings inside fenced code
            // never start or end the block.
            if (t.startsWith("```")) inFence = !inFence
            if (inFence) return@forEachIndexed
            if (start < 0 && t == "## Кто ты") {
                start = i
                return@forEachIndexed
            }
            // Only an unindented "## " heading ends the block. "### " subheadings and indented
            // "##" lines stay inside it, and the ending heading is excluded from the range.
            if (start >= 0 && l.startsWith("## ")) return start until i
        }
        return if (start >= 0) start until lines.size else null
    }

    /** Текст блока «Кто ты» (без заголовка); null, если блока нет. */
    fun characterOf(markdown: String): String? =
        characterRange(markdown.lines())?.let { r ->
            markdown.lines().subList(r.first + 1, r.last + 1).joinToString("\n").trim()
        }

    /** Заменяет блок «Кто ты» на [about]; null, если блока нет. */
    fun withCharacter(markdown: String, about: String): String? {
        val lines = markdown.lines()
        val r = characterRange(lines) ?: return null
        val head = lines.subList(0, r.first + 1)
        // A blank separator line goes before the following section only when one exists, so a
        // block at the end leaves no trailing blank line.
        val tail = lines.subList(r.last + 1, lines.size).let { if (it.isEmpty()) it else listOf("") + it }
        return (head + listOf("") + about.trim().lines() + tail).joinToString("\n")
    }

    /**
     * Текст портрета для показа: разделы из [PORTRAIT_HIDDEN] (кроме «Кто ты») скрываются,
     * остальные идут заголовком и абзацами, пункты списков — строками с «·»; разметка
     * `**` и backticks убирается.
     */
    fun portraitText(markdown: String): List<String> {
        val sections = mutableListOf<Pair<String, MutableList<String>>>()
        var inFence = false
        for (line in markdown.lines()) {
            if (line.trim().startsWith("```")) {
                inFence = !inFence
                continue
            }
            if (inFence) continue
            when {
                line.startsWith("## ") -> sections.add(line.removePrefix("## ").trim() to mutableListOf())
                line.startsWith("# ") -> Unit
                else -> sections.lastOrNull()?.second?.add(line)
            }
        }
        // sortedBy is stable and false sorts before true, so «Кто ты» comes first and all other
        // sections keep their original order.
        val rendered = sections
            .filterNot { (heading, _) ->
                heading != "Кто ты" && heading in PORTRAIT_HIDDEN
            }
            .sortedBy { (heading, _) -> heading != "Кто ты" }
            .flatMap { (heading, body) ->
                buildList<String> {
                    // Заголовок «Кто ты» не выводится, только его текст.
                    if (heading != "Кто ты") add(heading)
                    val para = StringBuilder()
                    fun flush() {
                        if (para.isNotBlank()) add(para.toString().trim())
                        para.clear()
                    }
                    for (raw in body) {
                        val line = raw.trim()
                        if (line.isEmpty()) {
                            flush()
                            continue
                        }
                        // A line counts as a list item only when a prefix was removed. For
                        // example, "- **Имя** `x`" becomes "· Имя x".
                        val item = line.removePrefix("- ").removePrefix("* ")
                        if (item != line) {
                            flush()
                            add("· ${item.replace("**", "").replace("`", "")}")
                        } else {
                            // Consecutive plain lines join into one paragraph with single spaces,
                            // and an empty line or list item ends the paragraph.
                            if (para.isNotEmpty()) para.append(' ')
                            para.append(line.replace("**", "").replace("`", ""))
                        }
                    }
                    flush()
                }
            }
        return rendered
    }

    /**
     * Поддерживает ли сборка раннера характер: номер сборки берётся из [runnerBuild], а без
     * него — из [machineBuild], и должен быть не ниже 29; неизвестный номер — нет.
     */
    fun characterRunner(runnerBuild: String?, machineBuild: String?): Boolean =
        (AssistantContext.runnerBuildNumber(runnerBuild ?: machineBuild) ?: -1) >= CHARACTER_RUNNER_BUILD

    /** Есть ли [key] в списке `coreReworkDone` настроек. */
    fun coreReworkDone(settings: JsonObject?, key: String): Boolean =
        settings["homeagentAssistantsV1"]["coreReworkDone"].getArr().orEmpty().any { it.getStr() == key }

    /**
     * The key is recorded in both coreSectionDone and coreReworkDone.
     */
    fun withCoreReworkDone(settings: JsonObject, key: String): JsonObject =
        withDone(withDone(settings, "coreSectionDone", key), "coreReworkDone", key)

    /** Стартовый индекс памяти ассистента [name]. */
    fun memoryIndex(name: String): String = buildString {
        append("# Память — $name\n\n")
        append("Одна строка на запись: `- [Название](файл.md) — о чём`. Записи ведёт ассистент; человек может править и удалять.\n\n")
    }

    /** Стартовый файл состояния ассистента [name] с пустыми разделами. */
    fun memoryState(name: String): String = buildString {
        append("# Состояние — $name\n\n")
        append("## Цель сейчас\n\n")
        append("## Договорённости в силе\n\n")
        append("## Поручения агентам\n\n")
        append("## Открытые вопросы\n\n")
        append("## Не забыть\n\n")
        append("## Мой голос\n\n")
    }

    /**
     * Первое сообщение ассистенту [name]: просьба прочитать инструкции и память,
     * представиться и расспросить человека.
     */
    fun firstMessage(name: String): String {
        return "Привет, $name! Давай познакомимся. Прочитай свои инструкции и память, " +
            "представься в двух-трёх предложениях и спроси меня о том, что тебе важно знать, " +
            "чтобы помогать."
    }

    /* ------------------------------ разбор статуса ------------------------------ */

    fun parseMemoryStatus(e: JsonElement?): MemoryState {
        val index = e["indexContent"]
        return MemoryState(
            enabled = e["enabled"].getBool() ?: false,
            mode = e["indexMode"].getStr(),
            pieces = when (e["indexMode"].getStr()) {
                "deep" -> index["deepChunkCount"].getLong()
                else -> index["lightShardCount"].getLong()
            },
            chats = index["searchableSessionCount"].getLong(),
            vectors = e["embeddingsEnabled"].getBool() ?: false,
            worker = e["worker"]["state"].getStr(),
            queuedChats = e["queue"]["queuedSessionCount"].getLong(),
            assistantScopesSupported = e["assistantScopesSupported"].getBool() == true,
            memoryEngines = e["memoryEnginesSupported"].getArr().orEmpty().mapNotNull { it.getStr() },
        )
    }

    /** Краткое описание статуса памяти. */
    fun describe(m: MemoryState?): String {
        if (m == null) return "компьютер не ответил"
        if (!m.enabled) return "выключена"
        // A missing piece count is treated as empty, not as an error.
        if ((m.pieces ?: 0L) == 0L) return "включена · пока пусто"
        val part = if (m.vectors) " · векторный поиск" else ""
        // For example, 120 pieces from 8 chats with vectors gives "включена · 120 фрагм. из 8
        // чатов · векторный поиск". A missing chat count shows as 0.
        return "включена · ${m.pieces} фрагм. из ${m.chats ?: 0} чатов$part"
    }

    /**
     * Строка про память на карточке ассистента в списке: видна только при ошибке, во время
     * индексации или при очереди чатов; в остальных случаях — null.
     */
    fun listMemoryLine(off: Boolean, online: Boolean, failed: Boolean, state: MemoryState?): String? = when {
        // When the assistant is off or offline, nothing is shown, even after a failure.
        off || !online -> null
        failed -> "Память пока недоступна"
        state == null -> null
        // Progress is checked before errors, so queued chats still show progress while the worker
        // reports error or backoff.
        state.worker in setOf("indexing", "inventorying") ||
            (state.queuedChats ?: 0L) > 0 -> memoryProgress(state)
        state.worker in setOf("error", "backoff") -> "Память пока недоступна"
        else -> null
    }

    /** Фраза о состоянии памяти и ходе индексации; без статуса — «Проверяю память…». */
    fun memoryProgress(m: MemoryState?): String = when {
        m == null -> "Проверяю память…"
        !m.enabled -> "Поиск по прошлым разговорам ещё не включён"
        m.worker == "inventorying" -> "Готовлю переписку к поиску…"
        // Queued chats show the indexing wording even when the worker state is error, backoff or
        // missing.
        m.worker == "indexing" || (m.queuedChats ?: 0L) > 0 ->
            "Индексирую… готово чатов: ${m.chats ?: 0}"
        m.worker == "error" || m.worker == "backoff" ->
            "Не удалось обновить память — компьютер попробует снова"
        (m.chats ?: 0L) == 0L -> "Память готова — новые разговоры будут запоминаться"
        else -> "Память готова · ${m.chats} чатов"
    }


/**
 * Assistants, their answer modes and their memory settings.
 */
    /**
     * Returns [current] memory settings with memory switched on in deep index mode. An existing
     * enable time and backfill policy are kept; a new backfill policy defaults to `new_only`.
     */
    fun memoryOn(current: JsonObject?, now: Long): JsonObject
    {
        // Copying into a LinkedHashMap keeps unknown keys and their order, so settings this
        // function doesn't manage survive the update.
        val map = LinkedHashMap<String, JsonElement>(current ?: JsonObject(emptyMap()))
        // The format version is always rewritten to 1, whatever the input carried.
        map["v"] = JsonPrimitive(1)
        // Only a switch from off, or absent, to on stamps enabledAtMs, so calling this again on
        // enabled settings keeps the original enable time.
        if (current.get("enabled").getBool() != true) {
            map["enabled"] = JsonPrimitive(true)
            map["enabledAtMs"] = JsonPrimitive(now)
        }
        // Always forced to deep, replacing any other index mode already stored.
        map["indexMode"] = JsonPrimitive("deep")
        // Only when no string policy can be read is new_only written; an existing policy is never
        // overwritten.
        if (current.get("backfillPolicy").getStr() == null) {
            map["backfillPolicy"] = JsonPrimitive("new_only")
        }
        return JsonObject(map)
    }

    enum class AnswerMode(val title: String, val subtitle: String, val note: String)
    {
        Off("Нет",   "Вопросы и запросы агентов решаете вы",                              "Всё решаете вы: ассистент видит вопросы и запросы в своих поручениях и сообщает вам."),
        Usual("Обычные разрешения", "Отвечает на вопросы агентов и даёт обычные разрешения",      "Только вы решаете удаление, выход в сеть, прод и всё неочевидное."),
        All("Все",     "Одобряет всё сам, включая прод и отправку наружу",                       "За вами не остаётся ничего: ассистент сам одобряет и прод, и отправку наружу.")
    }

    data class Assistant(
        val session: SessionInfo,
        val slug: String,
        val avatar: String? = avatarOf(null, session),
        val name: String = nameOf(null, session),
        val role: String? = null
    )

    data class MemoryState(
        val enabled: Boolean,
        val mode: String?,
        val pieces: Long?,
        val chats: Long?,
        val vectors: Boolean,
        val worker: String? = null,
        val queuedChats: Long? = null,
        val assistantScopesSupported: Boolean = false,
        val memoryEngines: List<String> = emptyList()
    )

    /**
     * Where an assistant reads memory from.
     */
    enum class MemoryMode(val id: String, val title: String, val subtitle: String)
    {
        Off("off", "Нет", "Ассистент не заглядывает в прошлые разговоры — помнит только свою память"),
        Own("own", "Свои разговоры", "Прошлые разговоры с этим ассистентом на его компьютере"),
        Machine("machine", "Все чаты компьютера", "И другие чаты этого компьютера — например, из «Работы»");

        companion object {
            const val TITLE = "Искать в прошлых разговорах"
        }
    }
}
