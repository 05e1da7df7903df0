package com.zenmerex.app.core.assistants

import kotlin.comparisons.compareValues

/** Упорядочивает записи карты по строковому ключу. */
class TeamProfilesProfileToJsonComparator<T> : Comparator<Map.Entry<String, *>> {
    /**
     * Keys are compared as plain strings, case-sensitively, so "B" sorts before "a".
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(a.key, b.key)
}
