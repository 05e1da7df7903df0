package com.zenmerex.app.ui.common

import androidx.compose.ui.geometry.Offset

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders row-line entries top to bottom by the y of their offset.
 */
internal class RowLinesComparator : Comparator<Map.Entry<*, Offset>> {
    /**
     * Only y counts, so entries on one row compare equal and keep their order under a stable sort.
     */
    override fun compare(
        first: Map.Entry<*, Offset>,
        second: Map.Entry<*, Offset>,
    ): Int = compareValues(first.value.y, second.value.y)
}
