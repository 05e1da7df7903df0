/*
 * Breaks ties of the wrapped comparator by each SessionInfo id's position in order, where an id
 * missing from the map counts as Int.MAX_VALUE.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class ListedChatsOrderComparator<T>(
  private val thisThenBy: Comparator<T>,
  private val order: Map<String, Int>,
) : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int {
    val previousCompare = thisThenBy.compare(o1, o2)
    // With order a→0 and b→1, a sorts before b, and both sort before any unlisted id.
    return if (previousCompare != 0) previousCompare else compareValues((order[(o1 as SessionInfo).id] ?: Int.MAX_VALUE), (order[(o2 as SessionInfo).id] ?: Int.MAX_VALUE))
  }
}
