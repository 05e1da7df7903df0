package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.people.PeopleSearch

/**
 * The open conversation's message search.
 */
class MessageSearch {
    var of by mutableStateOf("")
    var hits by mutableStateOf<List<PeopleSearch.Hit>>(emptyList())
    var more by mutableStateOf(false)
    /**
     * Grows by PAGE on each loadMore (30, 60, 90) and is never reset in this class.
     */
    internal var limit by mutableIntStateOf(PAGE)
    /**
     * Bumping this changes state while the query stays the same, so observers can run the search
     * again.
     */
    internal var round by mutableIntStateOf(0)

    /** Another page of hits, when there are more. */
    fun loadMore() {
        // When there is nothing more to load, the limit is left unchanged.
        if (more) limit += PAGE
    }

    /** Starts another search round for the same query. */
    fun retry() { round++ }

    companion object {
        /** The shortest query that is searched. */
        const val MIN_QUERY = 2
        const val PAGE = 30
    }
}
