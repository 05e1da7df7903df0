/*
 * Orders automations with enabled ones first, because b's flag is compared against a's and false
 * sorts before true.
 */
package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

internal class AutomationEnabledDescending : Comparator<HappierClient.Automation> {
    override fun compare(a: HappierClient.Automation, b: HappierClient.Automation) = compareValues(b.enabled, a.enabled)
}
