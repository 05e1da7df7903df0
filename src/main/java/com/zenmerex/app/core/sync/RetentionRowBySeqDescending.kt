/*
 * Orders retention rows by seq, highest first, because the arguments to compareValues are swapped.
 */
package com.zenmerex.app.core.sync

private class RetentionRowBySeqDescending : Comparator<TranscriptRetention.Row> {
    override fun compare(a: TranscriptRetention.Row, b: TranscriptRetention.Row): Int = compareValues(b.seq, a.seq)
}
