/*
 * Orders search hits by at, largest first, because the arguments to compareValues are swapped.
 */
package com.zenmerex.app.core.sync

private class SearchHitByAtDescending : Comparator<HappierClient.SearchHit> {
    override fun compare(a: HappierClient.SearchHit, b: HappierClient.SearchHit): Int =
        compareValues(b.at, a.at)
}
