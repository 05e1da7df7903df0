/*
 * Sorts trashed memories newest first by comparing their at values.
 */
package com.zenmerex.app.core.memory

import kotlin.comparisons.compareValues

/** Свежее выше: по убыванию at. */
class TrashKeepingOrder : Comparator<ForgetMemory.Trashed> {
    /**
     * The swapped arguments make the order descending; equal at values compare as zero.
     */
    override fun compare(a: ForgetMemory.Trashed, b: ForgetMemory.Trashed): Int =
        compareValues(b.at, a.at)
}
