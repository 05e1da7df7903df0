package com.zenmerex.app.ui.people

/** Orders library history entries by their leading timestamp, oldest first. */
class LibraryHistoryComparator<T> : Comparator<Pair<Long, T>> {
    /**
     * Only the timestamp is compared; ties return 0 and the second element is never examined.
     */
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(a.first, b.first)
}
