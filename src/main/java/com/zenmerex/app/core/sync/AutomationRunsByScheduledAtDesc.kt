/*
 * Orders AutomationRun values newest first by comparing their scheduledAt with the arguments
 * swapped.
 */
package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

/** Runs for one automation, newest first. */

internal class AutomationRunsByScheduledAtDesc<T : Comparable<T>?> : Comparator<HappierClient.AutomationRun> {
    /**
     * Swapping turns compareValues' ascending order into descending, so a later scheduledAt sorts
     * ahead.
     */
    override fun compare(a: HappierClient.AutomationRun, b: HappierClient.AutomationRun): Int = compareValues(b.scheduledAt, a.scheduledAt)
}
