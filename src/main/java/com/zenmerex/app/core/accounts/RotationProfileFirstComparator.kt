/*
 * Orders accounts so that the one whose profileId equals first comes before all others.
 */
package com.zenmerex.app.core.accounts

internal class RotationProfileFirstComparator(private val first: String) : Comparator<ConnectedAccount> {
    /**
     * All other accounts compare as equal, so a stable sort keeps their order.
     */
    override fun compare(
        a: ConnectedAccount,
        b: ConnectedAccount,
    ) = compareValues(if (a.profileId != first) 1 else 0, if (b.profileId != first) 1 else 0)
}
