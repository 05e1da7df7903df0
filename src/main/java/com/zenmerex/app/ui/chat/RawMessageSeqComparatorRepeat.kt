/*
 * Orders raw messages by ascending seq, using compareValues for the comparison.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.RawMessage

internal class RawMessageSeqComparator<T> : Comparator<RawMessage> {
    override fun compare(
        a: RawMessage,
        b: RawMessage,
    ) = compareValues(a.seq, b.seq)
}
