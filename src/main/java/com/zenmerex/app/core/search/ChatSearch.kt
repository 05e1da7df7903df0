package com.zenmerex.app.core.search

import kotlinx.coroutines.flow.StateFlow

/** A chat search controller. */
interface ChatSearch {
    /** One search hit with its snippet. */
    data class Hit(
        val id: String,
        val seq: Long,
        val mine: Boolean,
        val at: Long,
        val snippet: SearchWords.Snippet,
        val key: String = id,
        val localId: String? = null,
        val fromId: String? = null,
        val fromName: String? = null,
    )

    data class State(
        val query: String = "",
        val hits: List<Hit> = emptyList(),
        val running: Boolean = false,
        val done: Boolean = false,
        val reachedAt: Long? = null,
        val error: String? = null,
        val paused: Boolean = false,
    )

    val state: StateFlow<State>

    /** Sets the search text. */
    fun query(q: String)

    /** Re-issue the latest request after a failure. */
    fun retry()

    /** Continue a paused search. */
    fun goOn()

    /** Request the next page. */
    fun more()

    /** The search is closed. */
    fun close()

    companion object {
        /** Minimum query length. */
        const val MIN_QUERY = 2
    }
}
