package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Assistants {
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
}
