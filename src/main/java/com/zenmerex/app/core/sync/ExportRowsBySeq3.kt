/*
 * Ascending-seq comparator for RawMessage, ordering rows the same way as ExportRowsBySeq1.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

import kotlin.comparisons.compareValues

internal class ExportRowsBySeq3<T : Comparable<T>?> : Comparator<com.zenmerex.app.core.model.RawMessage> {
    /**
     * Equal seq values compare as 0, so ties keep whatever order the sort gives them.
     */
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)
}
