package com.zenmerex.app.core.sync

import com.zenmerex.app.core.search.ChatSearch

/**
 * Сортирует `Hit` по seq по убыванию.
 */
class ChatFindHitsComparator : Comparator<ChatSearch.Hit> {
    /**
     * Arguments are swapped, so higher seq sorts first.
     */
    override fun compare(o1: ChatSearch.Hit, o2: ChatSearch.Hit): Int =
        compareValues(o2.seq, o1.seq)
}
