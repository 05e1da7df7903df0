package com.zenmerex.app.core.emoji

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.text.BreakIterator

/**
 * Правка текста поля сеткой эмодзи в позиции курсора. Позиции — в
 * UTF-16-символах строки.
 */
object EmojiEditing {

    fun insert(value: TextFieldValue, emoji: String): TextFieldValue {
        val start = value.selection.min.coerceIn(0, value.text.length)
        val end = value.selection.max.coerceIn(0, value.text.length)
        val text = value.text.substring(0, start) + emoji + value.text.substring(end)
        return TextFieldValue(text, TextRange(start + emoji.length))
    }

    /** Стирает выделение или символ перед курсором целиком: вариант с тоном
     *  кожи, флаг и ZWJ-последовательность уходят разом. [catalog] даёт верный
     *  шаг для длинных ключей; без каталога — держится границы графемы. */
    fun backspace(value: TextFieldValue, catalog: EmojiCatalog?): TextFieldValue {
        val text = value.text
        if (!value.selection.collapsed) {
            val start = value.selection.min.coerceIn(0, text.length)
            val end = value.selection.max.coerceIn(0, text.length)
            return TextFieldValue(text.substring(0, start) + text.substring(end), TextRange(start))
        }
        val cursor = value.selection.start.coerceIn(0, text.length)
        if (cursor == 0) return value
        val from = emojiBefore(text, cursor, catalog) ?: graphemeBefore(text, cursor)
        return TextFieldValue(text.substring(0, from) + text.substring(cursor), TextRange(from))
    }

    /** Начало самого длинного эмодзи каталога, кончающегося у курсора;
     *  null — перед курсором не эмодзи, стирать одну графему. */
    private fun emojiBefore(text: String, cursor: Int, catalog: EmojiCatalog?): Int? {
        if (catalog == null) return null
        for (from in (cursor - catalog.longest).coerceAtLeast(0) until cursor) {
            if (catalog.find(text.substring(from, cursor)) != null) return from
        }
        return null
    }

    /** Начало графемы перед курсором — чтобы пара суррогатов ушла
     *  целиком, а не раздвоилась. */
    private fun graphemeBefore(text: String, cursor: Int): Int {
        val breaks = java.text.BreakIterator.getCharacterInstance()
        breaks.setText(text)
        return breaks.preceding(cursor).takeIf { it != BreakIterator.DONE } ?: (cursor - 1).coerceAtLeast(0)
    }
}
