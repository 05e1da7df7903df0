package com.zenmerex.app.core.assistants

/**
 * Раздел «Кто ты» — первым, остальные за ним.
 */
class PortraitTextOrder : Comparator<Pair<String, *>> {
    /**
     * Exact title match only; all other sections tie and keep their order.
     */
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int = compareValues(
        if (a.first == "Кто ты") 0 else 1,
        if (b.first == "Кто ты") 0 else 1,
    )
}
