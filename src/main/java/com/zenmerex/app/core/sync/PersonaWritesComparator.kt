package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

/** Orders entries so that CLAUDE.md comes last. */
internal class PersonaWritesComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * false sorts before true, so only CLAUDE.md moves last; all other entries compare equal.
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key == "CLAUDE.md", b.key == "CLAUDE.md")
}
