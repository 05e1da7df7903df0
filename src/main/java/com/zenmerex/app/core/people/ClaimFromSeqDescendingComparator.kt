/*
 * Sorts RawMessage items by seq, highest first, because the operands are passed in reverse order.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage

class ClaimFromSeqDescendingComparator<T> : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int = compareValues((o2 as RawMessage).seq, (o1 as RawMessage).seq)
}
