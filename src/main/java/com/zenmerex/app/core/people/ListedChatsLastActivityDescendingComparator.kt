/*
 * Lets the wrapped comparator decide first and, only on a tie, puts the SessionInfo with the later
 * lastActivityAt ahead.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class ListedChatsLastActivityDescendingComparator<T>(
  private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int {
    val previousCompare = thisThenByDescending.compare(o1, o2)
    return if (previousCompare !=
      0
    ) {
      previousCompare
    } else {
      // The swapped operands reverse the usual order, so the larger lastActivityAt sorts first.
      compareValues((o2 as SessionInfo).lastActivityAt, (o1 as SessionInfo).lastActivityAt)
    }
  }
}
