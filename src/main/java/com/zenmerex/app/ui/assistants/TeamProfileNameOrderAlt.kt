package com.zenmerex.app.ui.assistants

import java.util.Comparator
import java.util.Locale

/** То же самое — порядок имён без учёта регистра. */
private object TeamProfileNameOrderAlt : Comparator<String> {
    /**
     * Same rule as TeamProfileNameOrder: case is ignored under Locale.ROOT, so names that differ
     * only in case compare as 0.
     */
    override fun compare(a: String, b: String): Int =
        a.lowercase(Locale.ROOT).compareTo(b.lowercase(Locale.ROOT))
}
