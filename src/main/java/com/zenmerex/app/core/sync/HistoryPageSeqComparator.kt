/*
 * Orders messages by ascending seq; with Kotlin's stable sortedWith, messages that share a seq
 * keep their original order.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

import kotlin.comparisons.compareValues

/**
 * History ページ分を seq 昇順に並べる比較子。
 */
class HistoryPageSeqComparator : Comparator<RawMessage> {
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)
}
