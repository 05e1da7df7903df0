package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.RawMessage

/**
 * Orders messages by ascending seq; equal seq values compare as zero.
 */
private class SeqComparator<T> : Comparator<RawMessage> {
    override fun compare(a: RawMessage, b: RawMessage): Int =
        compareValues(a.seq, b.seq)
}
