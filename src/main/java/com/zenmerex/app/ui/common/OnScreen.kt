/*
 * Keeps a lock-guarded list of screen names, each keyed by caller identity, that callers put and
 * remove. For one host, label returns the entry with the highest depth (Shell < Page < Over), with
 * the most recent put breaking ties, or null if there are none.
 */
package com.zenmerex.app.ui.common

object OnScreen {
    enum class Depth { Shell, Page, Over }

    private class Name(
        val key: Any,
        val words: String,
        val depth: Depth,
        val order: Long,
        val host: Any?,
    )

    private val lock = Any()
    private val names = ArrayList<Name>()
    private var counter = 0L

    // The deepest, most recently set name for the given host wins.
    fun label(host: Any? = null): String? = synchronized(lock) {
        names.filter { it.host === host }
            .maxWithOrNull(compareBy({ it.depth }, { it.order }))?.words
    }

    internal fun put(key: Any, words: String, depth: Depth, host: Any? = null) {
        synchronized(lock) {
            names.removeAll { it.key === key }
            // A repeated put with the same key drops the old entry and takes a new counter value,
            // so that entry becomes the newest at its depth.
            names.add(Name(key, words, depth, ++counter, host))
        }
    }

    internal fun remove(key: Any) {
        synchronized(lock) {
            names.removeAll { it.key === key }
        }
    }
}
