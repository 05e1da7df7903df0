/*
 * Breaks ties of the wrapped comparator by ascending People.Person id; the cast runs only when
 * that comparator returns 0.
 */
package com.zenmerex.app.core.people

class CircleIdComparator<T>(
  private val thisThenBy: Comparator<T>,
) : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int {
    val previousCompare = thisThenBy.compare(o1, o2)
    return if (previousCompare != 0) previousCompare else compareValues((o1 as People.Person).id, (o2 as People.Person).id)
  }
}
