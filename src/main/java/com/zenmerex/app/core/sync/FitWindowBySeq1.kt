/*
 * Compares RawMessage rows by their seq field through compareValues, lower seq ahead of higher.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

import kotlin.comparisons.compareValues

/** fitWindow's sort: ascending seq. */

internal class FitWindowBySeq1<T : Comparable<T>?> : Comparator<com.zenmerex.app.core.model.RawMessage> {
    /**
     * Rows sharing a seq compare as 0, so the sort decides their order.
     */
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)
}
