/*
 * Sorts SessionInfo items newest first, because swapping the operands makes a later lastActivityAt
 * compare smaller.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class ChatsLastActivityDescendingComparator<T> : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int = compareValues((o2 as SessionInfo).lastActivityAt, (o1 as SessionInfo).lastActivityAt)
}
