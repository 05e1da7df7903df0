package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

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
object Assistants {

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
        (AssistantContext.runnerBuildNumber(runnerBuild ?: machineBuild) ?: -1) >= 29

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
            indexMode = e["indexMode"].getStr(),
            pieces = when (e["indexMode"].getStr()) {
                "deep" -> index["deepChunkCount"].getLong()
                else -> index["lightShardCount"].getLong()
            },
            chats = index["searchableSessionCount"].getLong(),
            vectors = e["embeddingsEnabled"].getBool() ?: false,
            worker = e["worker"]["state"].getStr(),
            queuedChats = e["queue"]["queuedSessionCount"].getLong(),
            scopes = e["assistantScopesSupported"].getBool() == true,
            engines = e["memoryEnginesSupported"].getArr().orEmpty().mapNotNull { it.getStr() },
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

}
