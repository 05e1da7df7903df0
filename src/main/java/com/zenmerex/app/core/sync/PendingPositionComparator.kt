/*
 * Sorts PendingItem elements by position, smallest first; elements of any other type fail the
 * cast.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.PendingItem
import java.util.Comparator

class PendingPositionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as PendingItem).position, (b as PendingItem).position)
}
