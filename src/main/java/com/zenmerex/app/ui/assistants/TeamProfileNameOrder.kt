/*
 * Orders names case-insensitively by lowercasing both with Locale.ROOT, so "alice" sorts before
 * "Bob" and "Ann" compares equal to "ann".
 */
package com.zenmerex.app.ui.assistants

import java.util.Comparator
import java.util.Locale

/** Порядок имён без учёта регистра. */
private object TeamProfileNameOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        a.lowercase(Locale.ROOT).compareTo(b.lowercase(Locale.ROOT))
}
