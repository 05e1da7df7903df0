package com.zenmerex.app.core.plans

import java.net.URLDecoder

/**
 * Разбор подмножества разметки заметок: картинка `![подпись](note-file:<blob>)`,
 * галочка `- [x]`/`- [ ]`, ссылка на другую заметку `note:<имя>`.
 */
object NoteMarkdown {

    /** Префикс ссылки на файл заметки: дальше идёт `blob`. */
    const val PICTURE = "note-file:"

    /** Префикс ссылки на другую заметку (`note:<имя>`). */
    const val NOTE_LINK = "note:"

    /** Блоб из ссылки `note-file:<id>` (можно в угловых скобках); иначе `null`. */
    fun blobOf(url: String): String? =
        url.trim().removePrefix("<").removeSuffix(">").takeIf { it.startsWith(PICTURE) }
            ?.removePrefix(PICTURE)?.takeIf { it.isNotBlank() }

    /**
     * Имя заметки из ссылки `note:<имя>` (или `note://<имя>`), URL-декодированное; если декодировать
     * не вышло — как есть. `null`, если это не такая ссылка или имя пустое.
     */
    fun noteOf(url: String): String? =
        url.trim().takeIf { it.startsWith(NOTE_LINK) }?.removePrefix(NOTE_LINK)?.removePrefix("//")
            ?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrDefault(it) }
            ?.trim()?.takeIf { it.isNotEmpty() }

    /** `![подпись](note-file:<blob>)` — строчка, которой заметка встраивает у себя картинку. */
    fun picture(caption: String, blob: String): String =
        "![" + caption.replace("]", ")").replace("\n", " ").trim() + "](" + PICTURE + blob + ")"

    // Строчка, вся целиком состоящая из картинки.
    private val PICTURE_LINE =
        Regex("""^\s*!\[([^\]\n]*)]\(\s*<?([^)\s>]+)>?\s*\)\s*$""")

    /** Подпись и адрес строки, если она и есть картинка; иначе `null`. */
    fun pictureLine(line: String): Pair<String, String>? =
        PICTURE_LINE.find(line)?.let { it.groupValues[1] to it.groupValues[2] }

    /** Разметка → простой текст, строка за строкой. */
    fun plain(md: String): String {
        // Галочка считается только с пробелом после маркера списка и после `]`.
        val listMarker = Regex("""^(\s*(?:[-*+]|\d+[.)])\s+)\[([ xX])](?=\s|$)""")
        val bullet = Regex("""^(\s*)([-*+])(\s+)""")
        val heading = Regex("""^(#{1,6})(\s+)""")
        var inFence = false
        return md.lineSequence().mapNotNull { line0 ->
            // Строки ограждения (```` ``` ```` / `~~~`) выпадают, код внутри остаётся как есть.
            if (Regex("""^\s{0,3}(```|~~~)""").containsMatchIn(line0)) { inFence = !inFence; return@mapNotNull null }
            if (inFence) return@mapNotNull line0
            // Картинка заменяется своей подписью; без подписи строка выпадает.
            pictureLine(line0)?.let { (caption, _) -> return@mapNotNull caption.takeIf { it.isNotBlank() }?.let { "🖼 $it" } }
            var line = line0
            listMarker.find(line)?.let { m ->
                line = (if (m.groupValues[2].isBlank()) "☐ " else "☑ ") + line0.substring(m.range.last + 1).trimStart()
            } ?: bullet.find(line)?.let { m -> line = m.groupValues[1] + "• " + line0.substring(m.range.last + 1) }
            line
                .replace(heading, "")
                .replace(Regex("""^\s*>\s?"""), "")
                // картинку раньше ссылки: её `[подпись](…)` иначе дожуётся ссылочной заменой
                .replace(Regex("""!\[([^\]]*)]\([^)]*\)"""), "$1")
                .replace(Regex("""\[([^\]]+)]\([^)]*\)"""), "$1")
                .replace("**", "").replace("__", "").replace("`", "")
        }.joinToString("\n")
    }

    /**
     * Переключает флажок у `[ ]`/`[x]` по смещению его квадратной скобки; иначе тот же текст.
     * Меняется ровно один символ.
     */
    fun toggleTask(md: String, offset: Int): String {
        if (offset < 0 || offset >= md.length || md[offset] != '[') return md
        // A checkbox is exactly three characters, so "[x]" at offset 4 needs a "]" at offset 6.
        if (offset + 2 >= md.length || md[offset + 2] != ']') return md
        val mark = md[offset + 1]
        if (mark != ' ' && mark != 'x' && mark != 'X') return md
        // For example, "- [ ] a" with offset 2 becomes "- [x] a", and the length is unchanged.
        return md.substring(0, offset + 1) + (if (mark == ' ') 'x' else ' ') + md.substring(offset + 2)
    }

    /**
     * Подпись картинки по блобу: `![подпись](note-file:<blob>)` → `подпись`.
     * `null`, если картинки с таким блобом в тексте нет (или она без подписи).
     */
    fun captionOf(md: String, blob: String): String? {
        // The blob is escaped, so dots or brackets in it match literally.
        val re = Regex("""!\[([^\]\n]*)]\(\s*<?${Regex.escape(PICTURE + blob)}>?\s*\)""")
        return re.find(md)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Заголовок и текст для отправки наружу, где ссылки `note-file:<blob>` не открываются. */
    fun forSharing(title: String, md: String): String {
        var out = md
        // картинки с файлом заметки заменяются подписью
        out = out.lines().joinToString("\n") { line ->
            pictureLine(line)?.takeIf { NoteMarkdown.blobOf(it.second) != null }
                ?.let { "🖼 " + it.first.ifBlank { "картинка" } }
                ?: line
        }
        // An empty title or body is dropped, so there is no leading or trailing blank separator.
        return listOf(title.trim(), out.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")
    }
}
