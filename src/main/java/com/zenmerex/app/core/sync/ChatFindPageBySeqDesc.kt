/*
 * Sorts RawMessage rows by seq, highest first, for the warm pages ChatFindSource returns.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

import kotlin.comparisons.compareValues

/** Seq-descending order for ChatFind pages. */

internal class ChatFindPageBySeqDesc<T> : Comparator<RawMessage> {
    /**
     * Swapped arguments make a larger seq compare as smaller.
     */
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(b.seq, a.seq)
}
