package com.zenmerex.app.core.people

import kotlin.ranges.LongRange

/** Orders ranges by their first value. */
class RangeStartComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((left as LongRange).first, (right as LongRange).first)
}
