package com.zenmerex.app.core.people

import com.zenmerex.app.core.search.MessageIndex

/** Orders index documents by sequence number. */
class IndexDocSeqComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((left as MessageIndex.Doc).seq, (right as MessageIndex.Doc).seq)
}
