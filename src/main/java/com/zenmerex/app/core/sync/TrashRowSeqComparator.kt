/*
 * Orders RawMessage elements by seq ascending, the reverse of RawMessageSeqDescComparator.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import java.util.Comparator

class TrashRowSeqComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as RawMessage).seq, (b as RawMessage).seq)
}
