package com.zenmerex.app.core.people

import kotlin.text.endsWith

/** Puts names ending in ".cover" first. */
class CoverNamesFirstComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues(!(left as String).endsWith(".cover"), !(right as String).endsWith(".cover"))
}
