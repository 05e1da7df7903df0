/*
 * Orders trashed memories so the newest comes first, by their at value.
 */
package com.zenmerex.app.core.memory

import kotlin.comparisons.compareValues

/** Свежее выше: по убыванию at. */
class ParseTrashOrder : Comparator<ForgetMemory.Trashed> {
    /**
     * Passing b before a reverses compareValues, so a larger at sorts first.
     */
    override fun compare(a: ForgetMemory.Trashed, b: ForgetMemory.Trashed): Int =
        compareValues(b.at, a.at)
}
