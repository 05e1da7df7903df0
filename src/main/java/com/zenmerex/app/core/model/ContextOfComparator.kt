/*
 * Sorts RawMessage values with the highest seq first by passing b before a to compareValues.
 */
package com.zenmerex.app.core.model

class ContextOfComparator : Comparator<RawMessage> {
  override fun compare(a: RawMessage, b: RawMessage) = compareValues(b.seq, a.seq) // по убыванию seq
}
