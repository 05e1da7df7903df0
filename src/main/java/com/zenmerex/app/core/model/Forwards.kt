/*
 * Builds the text, JSON meta and headers for forwarded chat messages, and screens their files
 * before forwarding. withFiles folds a message's files, attachments, unavailable markers and
 * transcripts into one text. ownText, agentText and meta each run every message through it and cap
 * the result at MAX_TEXT. forPerson and secrets use the same SecretFiles checks, so the names
 * secrets returns are the ones forPerson marks as blocked. parse reads back, from under the META
 * key, an object of the shape meta writes.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.people.PeopleFiles
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Forwards {
    /** Текст сообщения вместе с файлами: плейсхолдер или список файлов, вложения,
     *  недоступные файлы и готовые расшифровки голосовых. */
    fun withFiles(m: ForwardedMessage): String {
        // Transcripts alone never add anything here, because they are looked up only through the
        // message's files.
        if (m.files.isEmpty() && m.attachments.isEmpty() && m.unavailableAttachments.isEmpty()) return m.text
        val lines = mutableListOf<String>()
        // A placeholder replaces the list when every file is an image or any file is voice or
        // round. An image plus a PDF gives two "📎" lines instead.
        if (m.files.isNotEmpty()) lines += if (m.files.all { it.isImage } || m.files.any(::speaks))
            PeopleFiles.placeholderText(m.files) else m.files.joinToString("\n") { "📎 ${it.name}" }
        // Вложения строкой ТОЛЬКО если текст их не содержит.
        for (a in m.attachments.filter { m.text.contains(it.name).not() }) lines += "${if (a.mimeType?.startsWith("image/") == true) "📷" else "📎"} ${a.name}"
        // Недоступные файлы отмечаются маркером, чтобы их отсутствие было видно в тексте.
        for (u in m.unavailableAttachments) lines += unavailableLine(u.name)
        // Each file's blob is the key for its transcript. Lines come in file order, and blank
        // transcripts are dropped because transcriptLine returns null.
        lines += m.files.mapNotNull { ref -> m.transcripts[ref.blob]?.let { transcriptLine(ref, it) } }
        // Blank pieces are removed, so an empty text leaves no leading newline.
        return (listOf(m.text.trimEnd()) + lines).filter(String::isNotBlank).joinToString("\n")
    }

    /** Строка-маркер недоступного файла. */
    fun unavailableLine(name: String): String = "📎 $name$UNAVAILABLE"

    /** Если имя уже стоит строкой в тексте, маркер дописывается к ней,
     *  иначе добавляется отдельной строкой. */
    fun unavailable(text: String, names: List<String>): String {
        if (names.isEmpty()) return text
        // Starting from no lines keeps a blank text from producing an empty first line.
        val lines = if (text.isBlank()) mutableListOf() else text.lines().toMutableList()
        for (name in names) {
            // Only an exact "📎 name" or "📷 name" line matches. If a name repeats in names, its
            // line already carries the suffix, so the repeat is appended as a separate marker
            // line.
            val at = lines.indexOfFirst { it == "📎 $name" || it == "📷 $name" }
            if (at >= 0) lines[at] = lines[at] + UNAVAILABLE else lines += unavailableLine(name)
        }
        return lines.joinToString("\n")
    }

    // ── Текст пересылки для своего чата: сообщения и комментарий через пустую строку.
    fun ownText(f: ForwardRef, comment: String): String {
        // Each message is capped on its own. The trimmed comment goes last, and dropping blanks
        // means an empty comment leaves no trailing gap.
        val parts = f.items.map { withFiles(it).take(MAX_TEXT) } + comment.trim()
        return parts.filter(String::isNotBlank).joinToString("\n\n")
    }

    // ── Текст для агента: пересланные сообщения цитатой, затем комментарий.
    fun agentText(f: ForwardRef, comment: String): String = buildString {
        // One message gets a header naming its author, or "моё" for one's own. Several messages
        // each get a bold author line inside the quote.
        if (f.items.size == 1) {
            val m = f.items.single()
            append("Пересланное сообщение из чата «").append(f.fromTitle).append("» (")
                .append(if (m.mine) "моё" else "автор: ${m.author}").append("):\n")
            append(quote(withFiles(m)))
        } else {
            append("Пересланные сообщения из чата «").append(f.fromTitle).append("»:\n")
            f.items.forEachIndexed { i, m ->
                if (i > 0) append("\n>\n")
                val who = if (m.mine) "Я" else m.author
                append("> **").append(who).append(":**\n").append(quote(withFiles(m)))
            }
        }
        // The comment follows a blank line, so it sits outside the quote.
        if (comment.isNotBlank()) append("\n\n").append(comment.trim())
    }

    // Каждая строка цитируется через «> », пустые строки — одиночным «>».
    private fun quote(text: String): String =
        text.take(MAX_TEXT).trimEnd().lines().joinToString("\n") { if (it.isBlank()) ">" else "> $it" }

    // ── Ключи меты и лимиты
    const val META = "homeagentForwardV1"
    const val HIDDEN_META = "homeagentForwardHiddenV1"
    const val MAX_TEXT = 20_000
    /**
     * 2000 MiB, which is 2,097,152,000 bytes. The L keeps the product in Long.
     */
    const val AGENT_MAX_BYTES = 2000L * 1024 * 1024
    private const val UNAVAILABLE = " (файл недоступен)"

    fun hiddenMeta(comment: String): JsonObject =
        JsonObject(mapOf("v" to JsonPrimitive(1), "comment" to JsonPrimitive(comment.trim())))

    fun speaks(f: PeopleFiles.Ref) = f.isVoice || f.isRound

    /**
     * Round files are labelled as video messages, and every other file as voice.
     */
    fun transcriptLine(f: PeopleFiles.Ref, text: String): String? {
        val t = text.trim()
        if (t.isBlank()) return null
        val what = if (f.isRound) "видеосообщения" else "голосового"
        return "Расшифровка $what: $t"
    }

    fun tooBig(name: String, limit: Long) = ActionFailure(
        ActionFailureKind.Unsupported,
        "«$name» больше ${PeopleFiles.sizeLabel(limit)} — такие файлы не пересылаются",
    )

    /** Для пересылки человеку: секретные и слишком большие файлы убираются
     *  и добавляются в [ForwardedMessage.unavailableAttachments] с причиной. */
    fun forPerson(ref: ForwardRef): ForwardRef {
        // One failure value is shared by every secret file in this call.
        val blocked = ActionFailure(ActionFailureKind.Forbidden,
            "похоже на ключ или пароль")
        val items = ref.items.map { m ->
            val (badFiles, files) = m.files.partition { SecretFiles.looksSecret(it.name) }
            // For attachments the path, or localPath when path is null, is checked along with the
            // name.
            val (badAtt, atts) = m.attachments.partition { SecretFiles.looksSecret(it.name, it.path ?: it.localPath) }
            // Only attachments face the size limit. A missing size counts as 0, so it passes.
            val (tooBig, okAtt) = atts.partition { (it.sizeBytes ?: 0L) > AGENT_MAX_BYTES }
            // Untouched messages are kept as they are. Otherwise the new issues are added after
            // the existing ones: secrets first, then oversized attachments.
            if (badFiles.isEmpty() && badAtt.isEmpty() && tooBig.isEmpty()) m
            else m.copy(files = files, attachments = okAtt,
                unavailableAttachments = m.unavailableAttachments +
                    (badFiles.map { it.name } + badAtt.map { it.name })
                        .map { ForwardFileIssue(it, blocked) } +
                    tooBig.map { ForwardFileIssue(it.name, Forwards.tooBig(it.name, AGENT_MAX_BYTES)) })
        }
        return ref.copy(items = items)
    }

    /**
     * Names come in message order, with files before attachments within each message. Duplicates
     * are kept.
     */
    fun secrets(ref: ForwardRef): List<String> =
        ref.items.flatMap { msg ->
            msg.files.filter { SecretFiles.looksSecret(it.name) }.map { it.name } +
                msg.attachments.filter { SecretFiles.looksSecret(it.name, it.path ?: it.localPath) }.map { it.name }
        }

    /** Мета пересылки: источник и сообщения с текстом, включая файлы. */
    fun meta(f: ForwardRef) = buildJsonObject {
        // A null fromSessionId is omitted. Files are stored only as text flattened by withFiles,
        // not as references.
        put("v", 1)
        f.fromSessionId?.let { put("fromSessionId", it) }
        put("fromTitle", f.fromTitle)
        put("items", buildJsonArray {
            for (m in f.items) add(buildJsonObject {
                put("author", m.author)
                put("text", withFiles(m).take(MAX_TEXT))
                put("mine", m.mine)
                m.id?.let { put("id", it) }
                m.seq?.let { put("seq", it) }
            })
        })
    }

    fun parse(meta: JsonElement?): ForwardRef? {
        // Meta without an object under META yields null.
        val obj = meta.get(META).obj ?: return null
        // Items lacking an author string are skipped, and a missing mine reads as false. If no
        // item survives, parse returns null.
        val items = obj["items"].arr.orEmpty().mapNotNull { el ->
            val author = el.get("author").str ?: return@mapNotNull null
            ForwardedMessage(
                author = author,
                text = el.get("text").str.orEmpty(),
                mine = el.get("mine").bool == true,
                id = el.get("id").str,
                seq = el.get("seq").long,
            )
        }.takeIf { it.isNotEmpty() } ?: return null
        return ForwardRef(
            fromSessionId = obj["fromSessionId"].str,
            fromTitle = obj["fromTitle"].str ?: "чат",
            items = items,
        )
    }

    /** Заголовок: автор только когда он один, иначе просто чат-источник. */
    fun header(f: ForwardRef): String {
        // Two messages from the same author give "· author". Different authors leave only the chat
        // title.
        val senders = f.items.map { it.author }.distinct()
        return "Переслано из «${f.fromTitle}»" + if (senders.size == 1) " · ${senders.single()}" else ""
    }
}
