package com.zenmerex.app.core.assistants

// Excerpt of the Assistants object. This file holds the prompt section builders
// and withActionTools, which rewrites older wording in a text to the current wording.
// Members used here, declared in other parts of the object:
//   private val AGENTS_TOOLS_BULLET: String
//   private val OLD_AGENTS_TOOLS_BULLET: String
//   fun serviceLinkBullet(): String
//   private fun withActionToolsSection(lines: List<String>, heading: String): IntRange?
object Assistants {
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
            return withActionToolsSection(lines, "## Агенты и поручения")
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
        withActionToolsSection(lines, "## Память")?.let { range ->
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

}
