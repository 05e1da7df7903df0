/*
 * Wraps a primary automation order and breaks its ties by next run time, earliest first.
 */
package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

internal class AutomationNextRunOrder(private val primary: Comparator<HappierClient.Automation>) : Comparator<HappierClient.Automation> {
    override fun compare(a: HappierClient.Automation, b: HappierClient.Automation): Int {
        primary.compare(a, b).let { if (it != 0) return it }
        // A null nextRunAt is read as Long.MAX_VALUE, so automations without a next run sort after
        // all timed ones.
        return compareValues(a.nextRunAt ?: Long.MAX_VALUE, b.nextRunAt ?: Long.MAX_VALUE)
    }
}
