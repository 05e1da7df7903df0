package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.text.TableText
import java.util.Locale
import kotlin.math.max

/**
 * Выравнивание колонки; в Markdown кодируется `:---` / `:---:` / `---:`.
 */
enum class CellAlign { Start, Center, End }

/**
 * Markdown-таблица: разбор (из Markdown), правка (строки/колонки) и обратная запись (в Markdown).
 * Ячейки хранятся как сырой Markdown.
 *
 * Все изменяющие операции возвращают новый MdTable.
 */
data class MdTable(
    val header: List<String>,
    val align: List<String>,   // выравнивание по колонкам: "---" / ":---" / ":---:" / "---:"
    val rows: List<List<String>>,
) {
    val columns: Int get() = header.size

    /** Каноническая запись обратно в Markdown-текст таблицы (одна строка на ряд). */
    fun toMarkdown(): String = buildString {
        append(TableText.row(header)).append('\n')
        append(align.joinToString(" | ", prefix = "| ", postfix = " |"))
        for (r in rows) append('\n').append(TableText.row(r))
    }

    /** Вставить блок ячеек [cells] в ряд [row], колонку [column]; таблица расширяется. */
    fun pasted(row: Int, column: Int, cells: List<List<String>>): MdTable {
        // Throws when cells is empty. For example, with 3 columns, a 2-wide block at column 2
        // widens the table to 4 columns and appends one "---".
        val cols = max(columns, cells.maxOf { it.size } + column)
        val all = (listOf(header) + rows).map { r ->
            r.toMutableList().apply { repeat(cols - size) { add("") } }
        }.toMutableList()
        // The index is shifted by 1 because all[0] is the header. Pasting past the end appends
        // empty rows.
        while (all.size < row + 1 + cells.size) all += MutableList(cols) { "" }
        cells.forEachIndexed { ri, rowValues ->
            rowValues.forEachIndexed { ci, v -> all[row + 1 + ri][column + ci] = v.trim() }
        }
        return MdTable(
            header = all[0],
            align = align + List(cols - columns) { "---" },
            rows = all.drop(1),
        )
    }

    /** Установить текст ячейки. row < 0 — заголовок. */
    fun withCell(row: Int, column: Int, text: String): MdTable = if (row < 0) {
        copy(header = header.toMutableList().also { it[column] = text })
    } else {
        // A row at or past rows.size leaves the table unchanged.
        copy(rows = rows.mapIndexed { i, r -> if (i == row) r.toMutableList().apply { this[column] = text } else r })
    }

    /** Добавить пустую строку после [after] (по умолчанию в конец) и вернуть обновлённую таблицу. */
    fun addRow(after: Int = rows.size - 1): MdTable {
        // Clamped, so after = -1 inserts at the top and larger values append.
        val at = (after + 1).coerceIn(0, rows.size)
        return copy(rows = rows.toMutableList().apply { add(at, MutableList(columns) { "" }) })
    }

    fun removeRow(row: Int): MdTable =
        if (row in rows.indices) copy(rows = rows.filterIndexed { i, _ -> i != row }) else this

    /** Добавить колонку после [after] (по умолчанию в конец) с заголовком «Столбец N». */
    fun addColumn(after: Int = columns - 1): MdTable {
        val at = (after + 1).coerceIn(0, columns)
        fun <T> ins(list: List<T>, v: T): List<T> = list.toMutableList().apply { add(at, v) }
        return MdTable(
            header = ins(header, "Столбец ${columns + 1}"),
            align = ins(align, "---"),
            rows = rows.map { ins(it, "") },
        )
    }

    /** Удалить колонку. Последнюю колонку не удаляем. */
    fun removeColumn(column: Int): MdTable {
        // At least one column is always kept.
        if (columns <= 1 || column !in header.indices) return this
        fun <T> List<T>.rem() = filterIndexed { i, _ -> i != column }
        return MdTable(
            header = header.rem(),
            align = align.rem(),
            rows = rows.map { it.rem() },
        )
    }

    /** Выравнивание колонки; null — не задано. */
    fun alignment(column: Int): CellAlign? {
        val s = align.getOrNull(column)?.trim() ?: return null
        return when {
            // Center has to be checked first, since ":---:" would also match the End and Start
            // checks. A plain "---" yields null.
            s.startsWith(":") && s.endsWith(":") -> CellAlign.Center
            s.endsWith(":") -> CellAlign.End
            s.startsWith(":") -> CellAlign.Start
            else -> null
        }
    }

    /** Выравнивание колонки [column]. */
    fun withAlignment(column: Int, to: CellAlign): MdTable = copy(
        align = align.toMutableList().also {
            it[column] = when (to) {
                CellAlign.End -> "---:"
                CellAlign.Center -> ":---:"
                CellAlign.Start -> ":---"
            }
        }
    )

    /** Переместить строку [from] → [to] (обе в диапазоне данных). */
    fun moveRow(from: Int, to: Int): MdTable {
        if (from !in rows.indices || to !in rows.indices) return this
        // to is the index in the resulting list, so moving 0 to 2 turns [a,b,c] into [b,c,a].
        return copy(rows = rows.toMutableList().also { it.add(to, it.removeAt(from)) })
    }

    /** Переместить колонку [from] → [to] (включая заголовок и выравнивание). */
    fun moveColumn(from: Int, to: Int): MdTable {
        if (from !in 0 until columns || to !in 0 until columns) return this
        fun <T> mv(list: List<T>): List<T> = list.toMutableList().apply { add(to, removeAt(from)) }
        return MdTable(
            header = mv(header),
            align = mv(align),
            rows = rows.map { mv(it) },
        )
    }

    /** Сортировать строки по колонке: числовая (если колонка преимущественно чисел), иначе лексикографическая. */
    fun sortedBy(column: Int, descending: Boolean): MdTable = copy(
        rows = sortOrder(column, descending).map { rows[it] }
    )

    /** Порядок индексов строк для сортировки по колонке. */
    fun sortOrder(column: Int, descending: Boolean): List<Int> {
        val values = rows.map { it[column].trim() }
        val nonEmpty = values.filter { it.isNotEmpty() }
        // Numeric mode needs at least two parseable cells making up at least half of the non-empty
        // ones. For example, with 3 non-empty cells of which 2 are numbers, 4 >= 3 gives numeric
        // mode. A single number keeps the sort lexicographic.
        val numeric = nonEmpty.count { number(it) != null } >= 2 &&
            nonEmpty.count { number(it) != null } * 2 >= nonEmpty.size
        val cmp = Comparator<String> { a, b ->
            if (numeric) compareValues(number(a), number(b))
            else a.lowercase(Locale.ROOT).compareTo(b.lowercase(Locale.ROOT))
        }
        val asc = if (descending) cmp.reversed() else cmp
        // Пустые всегда в конец. По индексам.
        return rows.indices.sortedWith { a, b ->
            val x = rows[a][column].trim(); val y = rows[b][column].trim()
            when {
                // Empty cells go last in both directions, because false sorts before true. Two
                // empty cells compare equal, and sortedWith is stable, so their original order is
                // kept.
                x.isEmpty() || y.isEmpty() -> (x.isEmpty()).compareTo(y.isEmpty())
                numeric && number(x) != null && number(y) != null -> asc.compare(x, y)
                // In a numeric column, non-numbers follow numbers regardless of direction. Two
                // non-numbers compare equal and keep their relative order.
                numeric -> (number(x) == null).compareTo(number(y) == null)   // нечисла вниз
                else -> asc.compare(x, y)
            }
        }
    }

    companion object {
        // Числовой префикс строки (toDoubleOrNull не принимает «12abc»).
        private val numberStart = Regex("^[-+]?\\d[\\d\\s\\u00A0]*([.,]\\d+)?")

        // Разделитель колонок — несэкранированная труба.
        private val pipe = Regex("(?<!\\\\)\\|")

        internal fun number(text: String): Double? {
            val m = numberStart.find(text.trim()) ?: return null
            // Spaces and NBSP are thousands separators and a comma is the decimal point, so "1
            // 234,5" becomes 1234.5. Because only the prefix is used, "12abc" gives 12.
            return m.value.filter { !it.isWhitespace() && it != '\u00A0' }.replace(',', '.').toDoubleOrNull()
        }

        /** Разбить Markdown-строку таблицы на ячейки. */
        fun cells(line: String): List<String> {
            var s = line.trim()
            if (s.startsWith("|")) s = s.substring(1)
            // A trailing "\|" is escaped content, so it is kept and not treated as the closing
            // border.
            if (s.endsWith("|") && !s.endsWith("\\|")) s = s.dropLast(1)
            // Экранированная труба — литеральная труба: снимаем бэкслеш.
            return s.split(pipe)
                .map { it.trim().replace("\\|", "|") }
        }

        /**
         * Построить [MdTable] из строк GFM-таблицы ([header, разделитель, rows...]).
         * Ячейки остаются сырыми (`<br>` не разворачиваются).
         */
        fun parse(lines: List<String>): MdTable {
            // Requires at least the header and separator lines.
            val header = cells(lines[0])
            // Blank separator cells fall back to the default "---".
            val align = cells(lines[1]).map { if (it.isBlank()) "---" else it }
            val rows = lines.drop(2).map { cells(it) }
            val cols = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)
            // cols is the widest of header and rows, so only align can be truncated. Short lists
            // are padded.
            fun fit(r: List<String>, pad: String) = r.take(cols) + List((cols - r.size).coerceAtLeast(0)) { pad }
            return MdTable(
                header = fit(header, ""),
                align = fit(align, "---"),
                rows = rows.map { fit(it, "") },
            )
        }
    }
}
