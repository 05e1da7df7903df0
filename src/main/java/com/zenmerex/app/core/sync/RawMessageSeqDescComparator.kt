/*
 * Orders RawMessage elements by seq, highest first, because b's seq is compared against a's.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import java.util.Comparator

class RawMessageSeqDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as RawMessage).seq, (a as RawMessage).seq)
}
