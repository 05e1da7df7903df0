/*
 * Sorts RawMessage values with the lowest seq first, using compareValues in natural argument
 * order.
 */
package com.zenmerex.app.core.model

class NormalizeComparator : Comparator<RawMessage> {
  override fun compare(a: RawMessage, b: RawMessage) = compareValues(a.seq, b.seq) // по возрастанию seq
}
