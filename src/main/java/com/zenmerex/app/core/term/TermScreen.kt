package com.zenmerex.app.core.term

/**
 * Полный снимок экрана эмулятора — всё, что нужно отрисовать.
 *
 * [lines] — сначала [historyLines] строк прокрутки, потом строки видимого
 * экрана. Адресация строки для отрисовки: 0..historyLines-1 — история,
 * historyLines и дальше — видимый экран. Курсор в координатах видимого экрана;
 * рисовать его нужно в `[historyLines + cursorY][cursorX]`.
 */
data class TermScreen(
    val lines: List<List<TermRun>>,
    val historyLines: Int,
    val cols: Int,
    val rows: Int,
    val cursorX: Int,
    val cursorY: Int,
    val cursorVisible: Boolean,
    val title: String?,
) {
    /** Текст строки целиком (без атрибутов). */
    fun text(line: Int): String = lines[line].joinToString("") { it.text }

    /** Весь видимый экран без истории, строки разделены '\n', хвостовые пробелы обрезаны. */
    fun screenText(): String =
        (historyLines until lines.size).joinToString("\n") { text(it).trimEnd() }
            .trimEnd()
}
