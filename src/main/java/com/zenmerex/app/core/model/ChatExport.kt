/*
 * Renders a list of chat items as one Markdown string: a title heading, an italic caption line,
 * then the items grouped under speaker headings separated by horizontal rules. When a
 * SessionMessageContents is supplied, user and agent text items are kept only if it has a shown
 * snapshot for their key, and that snapshot supplies their text and attachments. Options decides
 * whether tool, reasoning and diff output appear, and writeTool formats both single tools and tool
 * groups. fileName builds a matching .md name on its own and shares no state with markdown.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.phone.PhoneActions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Экспорт чата в Markdown: заголовок с названием и подписью, затем реплики по говорящим;
 * инструменты, заметки и служебные карточки — цитатами.
 */
object ChatExport {

    /**
     * tools controls Tool, ToolGroup and TurnSummary items, and reasoning controls Reasoning
     * items. diffs is read only inside writeTool, so it has no effect when tools is false.
     */
    data class Options(
        val tools: Boolean = true,
        val reasoning: Boolean = false,
        val diffs: Boolean = false,
    )

    fun markdown(
        title: String,
        agentName: String,
        path: String?,
        items: List<ChatItem>,
        opts: Options = Options(),
        now: Long = System.currentTimeMillis(),
        contents: SessionMessageContents? = null
    ): String = buildString {
        /**
         * Both formatters are created on each call and format in the JVM default time zone.
         */
        val partDf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
        val itemDf = SimpleDateFormat("dd.MM HH:mm", Locale("ru"))
        append("# ").append(title.replace("\n", " ")).append("\n\n")
        /**
         * listOfNotNull drops a null path, so the caption has either three parts or two (agent
         * name and export time) joined by " · ".
         */
        append("_").append(listOfNotNull(agentName, path, "экспорт ${partDf.format(Date(now))}").joinToString(" · ")).append("_\n")

        var lastSpeaker: String? = null
        /**
         * A new heading is written when the label differs from the last one or whenever a
         * timestamp is passed, even for the same label. The time is printed only when it is
         * positive.
         */
        fun speaker(label: String, at: Long? = null) {
            if (lastSpeaker != label || at != null) {
                append("\n---\n\n### ").append(label)
                if (at != null && at > 0) append(" · ").append(itemDf.format(Date(at)))
                append("\n\n")
                lastSpeaker = label
            }
        }

        for (raw in items) {
            // When contents is given, a User or AgentText item with no shown snapshot is dropped
            // entirely. Every other item kind passes through whether or not a snapshot exists.
            val snapshot = contents?.shown(raw.key)
            if (contents != null && (raw is ChatItem.User || raw is ChatItem.AgentText) && snapshot == null) {
                continue
            }
            // Only the text is replaced. All other fields still come from the raw item.
            val item = when {
                raw is ChatItem.User && snapshot != null -> raw.copy(text = snapshot.text)
                raw is ChatItem.AgentText && snapshot != null -> raw.copy(text = snapshot.text)
                else -> raw
            }
            when (item) {
                is ChatItem.User -> {
                    // The failed-state check runs after the snapshot substitution, so a failed
                    // message is skipped even if a snapshot exists.
                    if (item.state == "failed") continue // неудавшееся сообщение пропускаем
                    // Clearing lastSpeaker makes every user message start its own heading, even
                    // when createdAt is null or the previous sender had the same label.
                    lastSpeaker = null
                    // Подпись: имя или название агента-отправителя, иначе «Вы».
                    val who = item.from?.let { it.name ?: it.title?.let { t -> "Агент «$t»" } ?: "Агент" } ?: "Вы"
                    speaker(who, item.createdAt)
                    // Цитата сообщения, на которое отвечаем.
                    item.replyTo?.let { append(Replies.agentText(it, "").trim()).append("\n\n") }
                    // Пересланное сообщение.
                    item.forward?.let { append(Forwards.agentText(it, "").trim()).append("\n\n") }
                    if (item.text.isNotBlank()) append(item.text.trim()).append("\n")
                    // Snapshot attachments win when present. Otherwise the item's own attachments
                    // are listed.
                    val files = snapshot?.attachments?.map { it.name } ?: item.attachments.map { it.name }
                    if (files.isNotEmpty()) append("\n_Вложения: ").append(files.joinToString(", ")).append("_\n")
                }
                is ChatItem.AgentText -> {
                    // The rejection note is written without calling speaker, so it appears under
                    // whatever heading is current.
                    if (item.rejection != null) {
                        // Вместо отклонённого сообщения — одна заметка.
                        append("> ℹ Сообщение отклонено\n\n")
                        continue
                    }
                    // No timestamp is passed, so consecutive agent-side items share one heading.
                    speaker(agentName)
                    // Адресат сообщения — отдельной строкой со стрелкой.
                    item.to?.let { to ->
                        append("_→ ").append(to.name ?: to.title ?: "ассистенту").append("_\n\n")
                    }
                    append(item.text.trim()).append("\n\n")
                    // Agent attachments are taken only from the snapshot. Without contents, no
                    // attachment line is written.
                    val files = snapshot?.attachments?.takeIf { it.isNotEmpty() }
                    if (files != null) append("_Вложения: ").append(files.joinToString(", ") { it.name }).append("_\n\n")
                    if (item.options.isNotEmpty()) {
                        append("_Варианты ответа:_\n").append(item.options.joinToString("\n") { "- $it" }).append("\n\n")
                    }
                }
                is ChatItem.Reasoning -> if (opts.reasoning) {
                    speaker(agentName)
                    // Blank lines become a bare ">" so the quote stays unbroken, and every other
                    // line is trimmed and italicised.
                    val body = item.text.trim().lines().joinToString("\n") { if (it.isBlank()) ">" else "> _${it.trim()}_" }
                    append(body).append("\n\n")
                }
                is ChatItem.Tool -> if (opts.tools) {
                    speaker(agentName)
                    writeTool(opts, item)
                }
                is ChatItem.ToolGroup -> if (opts.tools) {
                    speaker(agentName)
                    for (t in item.tools) writeTool(opts, t)
                }
                is ChatItem.Plan -> {
                    speaker(agentName)
                    for (s in item.steps) {
                        // Only the status "completed" gives a checked box; any other status gives
                        // an empty one.
                        val box = if (s.status == "completed") "x" else " "
                        append("- [").append(box).append("] ").append(s.text).append("\n")
                    }
                    append("\n")
                }
                // Метка хода в экспорт не попадает.
                is ChatItem.TurnMark -> {}
                is ChatItem.GameCard -> append("> ♟ Партия\n\n")
                is ChatItem.PhoneAction -> append("> 📱 ").append(PhoneActions.summary(item.request.action)).append("\n\n")
                is ChatItem.TurnSummary -> if (opts.tools) {
                    speaker(agentName)
                    // For example, files a/b/c.kt and d.kt with added 3 and removed 1 give
                    // "_Изменено файлов: 2 (+3 −1): c.kt, d.kt_".
                    append("_Изменено файлов: ").append(item.files.size).append(" (+").append(item.added).append(" −").append(item.removed).append("): ")
                        .append(item.files.joinToString(", ") { it.substringAfterLast('/') }).append("_\n\n")
                }
                // Подагент: заголовок с инструкцией, затем вывод (или сводка) цитатой.
                is ChatItem.SubAgent -> {
                    speaker(agentName)
                    // A missing agentId becomes an empty string, so the header still prints.
                    val ref = item.agentId ?: ""
                    // Output is used when it is non-blank, then summary; if both are blank, body
                    // is null and only the header line is written.
                    val body = item.output.ifBlank { item.summary ?: "" }.ifBlank { null }
                    append("> **Подагент $ref · ${item.intent}** — ")
                        .append(item.instructions?.take(200) ?: "").append("\n")
                    if (body != null) append(">\n").append(body.lines().joinToString("\n") { "> $it" }).append("\n")
                    append("\n")
                }
                is ChatItem.Note -> append("> ").append(if (item.kind == ChatItem.Note.Kind.Info) "ℹ " else "⚠ ").append(item.text.trim()).append("\n\n")
                is ChatItem.NoteGroup -> for (n in item.notes)
                    append("> ").append(if (n.kind == ChatItem.Note.Kind.Info) "ℹ " else "⚠ ").append(n.text.trim()).append("\n\n")
                // Следы памяти в экспорт не попадают.
                is ChatItem.MemoryTrace -> {}
                // Непрочитанная квитанция — цитатой с заголовком.
                is ChatItem.Receipt -> if (!item.receipt.read) append("> 🧾 ").append(Receipts.headline(item.receipt)).append("\n\n")
            }
        }
        // Сжимаем лишние пустые строки и оставляем один перевод строки в конце.
        val out = toString().replace(Regex("\n{3,}"), "\n\n").trimEnd()
        return "$out\n"
    }

    /** Одна цитата-инструмент: заголовок-итог и, по флагу, его diff-вид. */
    private fun StringBuilder.writeTool(opts: Options, t: ChatItem.Tool) {
        // An error takes precedence over done: a tool that is both shows ✗.
        val mark = if (t.isError) "✗" else if (t.done) "✓" else "…"
        // Only the first line of detail is used, capped at 160 characters, with backticks turned
        // into apostrophes so they cannot close the inline code span. A null or blank first line
        // yields no suffix.
        val sub = t.detail?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { " — `" + it.take(160).replace("`", "'") + "`" } ?: ""
        // The stat is shown only when added plus removed is positive, e.g. 2 and 0 give " (+2
        // −0)".
        val stat = if (t.added + t.removed > 0) " (+${t.added} −${t.removed})" else ""
        append("> ").append(mark).append(" **").append(t.title).append("**").append(sub).append(stat).append("\n")
        val d = t.diff
        if (opts.diffs && !d.isNullOrBlank()) {
            // Each diff line is prefixed with "> " so the fenced block stays inside the quote.
            append(">\n> ```diff\n").append(d.lines().joinToString("\n") { "> $it" })
            append("\n> ```\n")
        }
        append("\n")
    }

    /** Имя файла: слаг из названия + дата-время, расширение .md. */
    fun fileName(title: String, now: Long = System.currentTimeMillis()): String {
        // The result of FileNames.safe is trimmed, each whitespace run becomes one hyphen, and the
        // slug is cut to 60 characters, e.g. " a  b " becomes "a-b".
        val slug = FileNames.safe(title, " ._-", Int.MAX_VALUE, ' ').trim().replace(Regex("\\s+"), "-").take(60)
        // Locale.US keeps the digits ASCII; the time comes from the default time zone.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(now))
        // A blank slug falls back to "chat", giving "chat-" followed by the stamp and ".md".
        return (if (slug.isBlank()) "chat" else slug) + "-" + stamp + ".md"
    }
}
