/*
 * Wraps a primary remote-entry order and breaks its ties by name, ignoring case through
 * Locale.ROOT lowercasing.
 */
package com.zenmerex.app.core.sync

import java.util.Locale
import kotlin.comparisons.compareValues

internal class RemoteEntryNameOrder(private val primary: Comparator<HappierClient.RemoteEntry>) : Comparator<HappierClient.RemoteEntry> {
    override fun compare(a: HappierClient.RemoteEntry, b: HappierClient.RemoteEntry): Int {
        primary.compare(a, b).let { if (it != 0) return it }
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
