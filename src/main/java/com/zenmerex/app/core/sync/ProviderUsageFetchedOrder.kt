/*
 * Orders provider usage records by ascending fetchedAt, so records fetched earlier come first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ProviderUsage
import kotlin.comparisons.compareValues

internal class ProviderUsageFetchedOrder : Comparator<ProviderUsage> {
    override fun compare(a: ProviderUsage, b: ProviderUsage) = compareValues(a.fetchedAt, b.fetchedAt)
}
