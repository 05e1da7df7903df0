package com.zenmerex.app.core.memory

import kotlin.comparisons.compareValues

/** Порядок — как в all; слова, которых там нет, уходят в конец. */
class OpenWordsOrder(private val all: List<String>) : Comparator<String> {
    /**
     * Unknown words all map to MAX_VALUE and tie. A duplicate in all ranks by its first index.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(
            all.indexOf(a).let { if (it < 0) Int.MAX_VALUE else it },
            all.indexOf(b).let { if (it < 0) Int.MAX_VALUE else it },
        )
}
