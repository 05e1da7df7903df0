/*
 * Compares RawMessage rows by seq so that sorting with it yields ascending seq for export.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

import kotlin.comparisons.compareValues

/** Ascending by seq. */

internal class ExportRowsBySeq1<T : Comparable<T>?> : Comparator<com.zenmerex.app.core.model.RawMessage> {
    /**
     * Rows with equal seq compare as 0, leaving their relative order to the sort.
     */
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)
}
