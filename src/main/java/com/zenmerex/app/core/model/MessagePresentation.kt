package com.zenmerex.app.core.model

import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.core.text.RichCopy

/**
 * Представление сообщения целиком: проверка «обычный текст без разметки», плоский текст,
 * однострочное превью и подсчёт эмоджи.
 */
object MessagePresentation {
    private const val ZWJ = 0x200D

    /** Блочные маркеры markdown (таблица, код, списки, заголовки, цитаты, разделители). */
    private val block = Regex("(?m)^\\s*(\\||```|~~~|[-*+] |\\d+[.)] |#{1,6} |>|---\\s*$|\\*\\*\\*\\s*$)")
    /**
     * Single * and _ count only when not flanked by letters, digits or _, so snake_case and 2*3*4
     * stay plain.
     */
    private val inline = Regex("\\*\\*(.+?)\\*\\*|__(.+?)__|~~(.+?)~~|`([^`]+)`|\\[([^\\]]+)]\\([^)]*\\)|(?<![A-Za-z0-9_*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![A-Za-z0-9_*])|(?<![A-Za-z0-9_])_(?!\\s)(.+?)(?<!\\s)_(?![A-Za-z0-9_])")

    /** Прочая разметка, которой нет в block/inline. */
    private val markup = Regex(
        "(?m)" +
            // Markdown-escape.
            "\\\\[!-/:-@\\[-`{-~]|" +
        // HTML-сущности, autolink-и (URI и e-mail) и HTML-теги.
        "&(?:#\\d{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]{1,31});|<[A-Za-z][A-Za-z0-9+.-]{1,31}:[^\\s<>]*>|<[^\\s<>@]+@[^\\s<>@]+\\.[^\\s<>@]+>|</?[A-Za-z][A-Za-z0-9-]*(?:\\s[^<>]*)?/?>|" +
            // Setext-underline.
            "^ {0,3}=+\\s*$|" +
            // Indented code block.
            "^(?: {4}|\\t)[ \\t]*\\S",
    )

    /**
     * Blank text is never plain, so plainWords hands it to RichCopy.plainWords.
     */
    fun isPlain(markdown: String): Boolean =
        !markdown.isBlank() && !block.containsMatchIn(markdown) && !inline.containsMatchIn(markdown) &&
            !markup.containsMatchIn(markdown) &&
            // Картинки.
            !markdown.contains("![") &&
            !MarkdownMath.has(markdown)

    /** Текст без разметки; три и более переводов строки сжимаются до двух. */
    fun plainWords(markdown: String): String =
        (if (!isPlain(markdown)) RichCopy.plainWords(markdown) else markdown).replace(Regex("\\n{3,}"), "\n\n").trim()

    /** Однострочное превью не длиннее [max] символов; null, если пусто. */
    fun preview(text: String, max: Int = 240, markdown: Boolean = true): String? {
        // A max of 0 or less throws IllegalArgumentException.
        require(max > 0)
        val plain = if (markdown) plainWords(text) else text
        // Newlines collapse to spaces before truncating, e.g. "a\n\n b" becomes "a b".
        val flat = plain.replace(Regex("\\s+"), " ").trim().take(max)
        return flat.ifBlank { null }
    }

    /** Число эмоджи (1..3) в сообщении только из эмоджи; иначе 0. */
    fun emojiCount(text: String): Int {
        val s = text.trim()
        // The limit is 40 UTF-16 units, not code points.
        if (s.isEmpty() || s.length > 40) return 0
        var count = 0
        var joined = false
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            i += Character.charCount(cp)
            when {
                // The ZWJ itself is not counted. It marks the next emoji as part of the current
                // one.
                cp == ZWJ -> { joined = true; continue }
                cp == 0xFE0F || cp == 0xFE0E -> continue // селекторы вариации
                cp in 0x1F3FB..0x1F3FF -> continue // тон кожи
                cp == 0x20E3 -> continue // keycap
                cp in 0xE0020..0xE007F -> continue // тег-последовательности флагов
                Character.isWhitespace(cp) -> continue
                !isEmoji(cp) -> return 0
            }
            // Only emoji not preceded by a ZWJ are counted, so man+ZWJ+woman+ZWJ+girl counts as 1.
            if (!joined) count++
            joined = false
        }
        // Four or more emoji give 0, the same as a message that is not emoji-only.
        return count.takeIf { it in 1..3 } ?: 0
    }

    private fun isEmoji(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2B00..0x2BFF ||
            cp in 0x1F1E6..0x1F1FF || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C ||
            cp == 0x2049 || cp in 0x2190..0x21FF || cp in 0x2300..0x23FF ||
            cp in 0x25A0..0x25FF || cp == 0x2122 || cp == 0x2139 || cp == 0x3030 ||
            cp == 0x303D || cp == 0x3297 || cp == 0x3299
}
