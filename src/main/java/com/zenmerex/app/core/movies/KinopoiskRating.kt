/*
 * Joins a rating string with an optional vote count into one display line; the vote phrase is
 * added only when votes is non-null.
 */
package com.zenmerex.app.core.movies

/** Рейтинг Кинопоиска; votes = число голосов. */
data class KinopoiskRating(val rating: String, val votes: Long?) {
    /** "8,0 · 250 тыс. оценок". */
    val line: String get() = rating + (votes?.let { " · ${voteWords(it)}" } ?: "")

    companion object {
        /** Читабельный объём голосов: 250000 → "250 тыс. оценок", 1320000 → "1,3 млн оценок". */
        fun voteWords(n: Long): String {
            // Integer division truncates to tenths first: 1,320,000 / 100,000 = 13, which becomes
            // 1.3 and prints as "1,3"; a trailing ",0" is dropped.
            fun tenths(divisor: Long) = (n / (divisor / 10) / 10.0).toString().replace('.', ',').removeSuffix(",0")
            return when {
                n >= 1_000_000 -> "${tenths(1_000_000)} млн оценок"
                // From 10,000 upward whole thousands are shown, truncated: 15,999 → "15 тыс.
                // оценок".
                n >= 10_000 -> "${n / 1_000} тыс. оценок"
                n >= 1_000 -> "${tenths(1_000)} тыс. оценок"
                else -> "$n оценок"
            }
        }
    }
}
