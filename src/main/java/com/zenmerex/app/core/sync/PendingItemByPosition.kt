/*
 * Orders pending items by position, lowest first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.PendingItem

private class PendingItemByPosition : Comparator<PendingItem> {
    override fun compare(a: PendingItem, b: PendingItem): Int =
        compareValues(a.position, b.position)
}
