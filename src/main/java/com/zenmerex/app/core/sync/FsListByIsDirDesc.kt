/*
 * Ranks FsEntry values with isDir true ahead of those with false.
 */
package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

/** Directories first. */

internal class FsListByIsDirDesc<T : Comparable<T>?> : Comparator<HappierClient.FsEntry> {
    /**
     * false sorts below true, so swapping gives compareValues(false, true) < 0 when a is a
     * directory.
     */
    override fun compare(a: HappierClient.FsEntry, b: HappierClient.FsEntry): Int = compareValues(b.isDir, a.isDir)
}
