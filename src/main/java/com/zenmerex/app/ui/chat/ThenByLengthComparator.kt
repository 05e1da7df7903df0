/*
 * Keeps the previous comparator's order and breaks its ties by putting the shorter string first.
 */
package com.zenmerex.app.ui.chat

private class ThenByLengthComparator(
  private val previous: Comparator<String>,
) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val compared = previous.compare(a, b)
    return if (compared != 0) compared else a.length.compareTo(b.length)
  }
}
