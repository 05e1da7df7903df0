package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Assistants {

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
}
