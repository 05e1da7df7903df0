/*
 * Cleans attachment labels for display and lower-cases MIME types, returning null for any MIME
 * value outside a plain type/subtype form.
 */
package com.zenmerex.app.core.model

/** Заменяет в метках управляющие символы, скобки и символы направления текста на `_`. */
object AttachmentSafety {
    fun label(value: String): String {
        val cleaned = buildString(value.length) {
            for (ch in value) {
                val blocked = when {
                    ch.code < 0x20 || ch.code in 0x7f..0x9f -> true
                    ch in "[]()" -> true
                    ch in '\u2028'..'\u202e' || ch in '\u2066'..'\u2069' -> true
                    else -> false
                }
                // For example, a(b) followed by a newline becomes a_b__.
                append(if (blocked) '_' else ch)
            }
        }
        // Truncation follows replacement, so the 180 cap counts replaced characters. A blank
        // result falls back to the default label.
        return cleaned.take(180).ifBlank { "файл" }
    }

    fun mime(value: String?): String? = value
        ?.lowercase()
        ?.takeIf { it.length <= 129 && Regex("""[a-z0-9][a-z0-9!#$&^_.+-]{0,63}/[a-z0-9][a-z0-9!#$&^_.+-]{0,63}""").matches(it) }
}
