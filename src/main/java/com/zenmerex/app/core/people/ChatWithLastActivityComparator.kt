/*
 * Sorts SessionInfo items by lastActivityAt, earliest first; compareValues places a null value
 * before any other.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class ChatWithLastActivityComparator<T> : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int = compareValues((o1 as SessionInfo).lastActivityAt, (o2 as SessionInfo).lastActivityAt)
}
