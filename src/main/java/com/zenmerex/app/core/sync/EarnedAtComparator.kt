/*
 * Orders Earned elements ascending by at; elements of any other type fail the cast.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.Earned
import java.util.Comparator

class EarnedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Earned).at, (b as Earned).at)
}
