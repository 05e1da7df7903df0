/*
 * Orders ScheduledItem elements by deliverAt, smallest value first; each element must be a
 * ScheduledItem.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ScheduledItem
import java.util.Comparator

class ScheduledDeliverAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ScheduledItem).deliverAt, (b as ScheduledItem).deliverAt)
}
