/*
 * Orders memory-trace days newest first by comparing their day values in reverse.
 */
package com.zenmerex.app.core.assistants

private class DayDescendingComparator : Comparator<MemoryTraces.Day> {
    /**
     * Swapped arguments reverse the order, so day 5 sorts before day 3.
     */
    override fun compare(a: MemoryTraces.Day, b: MemoryTraces.Day): Int = compareValues(b.day, a.day)
}
