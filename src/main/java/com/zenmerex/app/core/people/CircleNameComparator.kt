/*
 * Sorts People.Person entries by name, ignoring case by comparing lowercased copies, so "bob"
 * precedes "Carol".
 */
package com.zenmerex.app.core.people

class CircleNameComparator<T> : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int =
    compareValues(
      (o1 as People.Person).name.lowercase(),
      (o2 as People.Person).name.lowercase(),
    )
}
