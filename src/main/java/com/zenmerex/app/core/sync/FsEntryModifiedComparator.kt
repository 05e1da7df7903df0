package com.zenmerex.app.core.sync

/** Orders entries by modified time, oldest first; a missing time counts as 0. */
internal class FsEntryModifiedComparator : java.util.Comparator<HappierClient.FsEntry> {
    /**
     * Entries with no modified time sort as if modified at 0.
     */
    override fun compare(
        a: HappierClient.FsEntry,
        b: HappierClient.FsEntry,
    ): Int = compareValues(a.modified ?: 0L, b.modified ?: 0L)
}
