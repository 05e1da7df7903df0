/*
 * Wraps another FsEntry comparator and breaks its ties by lowercased name, e.g. directories first,
 * then alphabetical.
 */
package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

/** Falls back to the lowercased name when [thenBy] ties. */

internal class FsListThenBy<T : Comparable<T>?>(private val thenBy: Comparator<HappierClient.FsEntry>) : Comparator<HappierClient.FsEntry> {
    override fun compare(a: HappierClient.FsEntry, b: HappierClient.FsEntry): Int {
        // Any nonzero result from the wrapped comparator decides the order outright.
        val byDir: Int = thenBy.compare(a, b)
        if (byDir != 0) return byDir
        // "Docs" and "docs" compare as 0 here, so their order is left to the sort.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
