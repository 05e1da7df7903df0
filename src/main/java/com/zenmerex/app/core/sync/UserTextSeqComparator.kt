package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import java.util.Comparator

/** Orders raw messages oldest-first by their sequence number. */
class UserTextSeqComparator<T> : Comparator<T> {
    /**
     * Elements must be RawMessage; any other type throws ClassCastException on compare.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as RawMessage).seq, (b as RawMessage).seq)
}
