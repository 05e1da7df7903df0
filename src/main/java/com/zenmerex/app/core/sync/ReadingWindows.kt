package com.zenmerex.app.core.sync

/**
 * Which part of a growing reading window is worth keeping.
 *
 * The rows the reader has seen always survive the cut; only the edge opposite the growth gives ground.
 *
 * Pure arithmetic - the screens describe their rows and ask.
 */
object ReadingWindows {
    data class Row(val seq: Long, val bytes: Int)

    /**
     * Which edge the window grew at; the opposite edge is the one trimmed.
     */
    enum class Grew { Older, Newer }

    data class Limits(
        /** Row count above which the window is trimmed. */
        val rows: Int = 600,
        val bytes: Long = 16L * 1024 * 1024,
        /** Rows kept past the seen range on the trimmed side. */
        val margin: Int = 200,
        /** Rows that always stay past the seen range when trimming further for bytes. */
        val minMargin: Int = 40,
    )

    /**
     * The index range of rows to keep, or null when nothing needs to be dropped.
     */
    fun keep(
        rows: List<Row>,
        seen: LongRange,
        grew: Grew,
        limits: Limits = Limits(),
    ): IntRange? {
        if (rows.isEmpty()) return null
        var bytes = 0L
        for (row in rows) bytes += row.bytes
        if (rows.size <= limits.rows && bytes <= limits.bytes) return null

        val here = rows.indexOfFirst { it.seq >= seen.first }
        val above = rows.indexOfLast { it.seq <= seen.last }
        // The seen range is not among the rows: nothing to cut around.
        if (here < 0 || above < 0 || here > above) return null

        var first = if (grew == Grew.Older) 0 else (here - limits.margin).coerceAtLeast(0)
        var last = if (grew == Grew.Newer) rows.size - 1 else (above + limits.margin).coerceAtMost(rows.size - 1)
        var kept = 0L
        for (i in first..last) kept += rows[i].bytes
        while (kept > limits.bytes) {
            if (grew == Grew.Older && last - above > limits.minMargin) kept -= rows[last--].bytes
            else if (grew == Grew.Newer && here - first > limits.minMargin) kept -= rows[first++].bytes
            else break
        }
        // Keeping every row means there is nothing to drop.
        if (first == 0 && last == rows.size - 1) return null
        return first..last
    }
}
