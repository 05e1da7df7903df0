/*
 * Orders scheduled items by deliverAt, earliest first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ScheduledItem

private class ScheduledItemByDeliverAt : Comparator<ScheduledItem> {
    override fun compare(a: ScheduledItem, b: ScheduledItem): Int =
        compareValues(a.deliverAt, b.deliverAt)
}
