package com.zenmerex.app.ui.chat

/** Часть поля со смещениями `[start, end)` в исходнике. */
sealed interface FieldPart {
    /**
     * Offsets live on the interface so text and table parts are read alike, without a type check.
     */
    val start: Int
    val end: Int

    /** Сегмент текста; [lead] — префикс перед ним. */
    data class Text(override val start: Int, override val end: Int, val lead: String = "") : FieldPart

    /** Таблица [table], занимающая диапазон [start, end) исходника. */
    data class Table(override val start: Int, override val end: Int, val table: MdTable) : FieldPart
}
