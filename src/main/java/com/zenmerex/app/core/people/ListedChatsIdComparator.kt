/*
 * Adds an ascending SessionInfo id tie-break to another comparator, so items it ranks equal still
 * get a fixed order when their ids differ.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class ListedChatsIdComparator<T>(
  private val thisThenBy: Comparator<T>,
) : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int {
    val previousCompare = thisThenBy.compare(o1, o2)
    return if (previousCompare != 0) previousCompare else compareValues((o1 as SessionInfo).id, (o2 as SessionInfo).id)
  }
}
