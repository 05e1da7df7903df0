/*
 * Sorts People.Message items by seq, lowest first.
 */
package com.zenmerex.app.core.people

class MessagesSeqComparator<T> : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int = compareValues((o1 as People.Message).seq, (o2 as People.Message).seq)
}
