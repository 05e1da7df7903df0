/*
 * Orders pairs of an optional string and an automation run by the run's scheduledAt.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

import kotlin.Pair

/** Newest first by scheduled time. */
private object ScheduledAtDescending : Comparator<Pair<String?, HappierClient.AutomationRun>> {
    /**
     * Passing b before a reverses compareValues; the pair's first element is ignored.
     */
    override fun compare(
        a: Pair<String?, HappierClient.AutomationRun>,
        b: Pair<String?, HappierClient.AutomationRun>,
    ): Int = kotlin.comparisons.compareValues(b.second.scheduledAt, a.second.scheduledAt)
}
