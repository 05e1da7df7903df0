package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.RawMessage

import kotlin.comparisons.compareValues

/**
 * Orders raw messages by ascending seq; ChatJumpTask uses it to sort rows before choosing jump
 * candidates.
 */
internal class RawMessageSeqComparator : Comparator<RawMessage> {
  override fun compare(o1: RawMessage, o2: RawMessage): Int = compareValues(o1.seq, o2.seq)
}
