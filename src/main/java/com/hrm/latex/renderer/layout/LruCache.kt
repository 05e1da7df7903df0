/*
 * Pairs a HashMap for lookup with a doubly linked list ordered from oldest to newest. Both get and
 * set move the touched entry to the newest end, and set evicts the oldest entry once the size
 * exceeds maxSize. A capacity of 0 stores nothing, and a negative capacity throws in init.
 */
package com.hrm.latex.renderer.layout

internal class LruCache<K, V>(private val maxSize: Int) {
    private class Entry<K, V>(
        val key: K,
        var value: V,
    ) {
        var previous: Entry<K, V>? = null
        var next: Entry<K, V>? = null
    }

    private val map = HashMap<K, Entry<K, V>>()
    private var oldest: Entry<K, V>? = null
    private var newest: Entry<K, V>? = null

    init {
        require(maxSize >= 0) { "Cache capacity must not be negative" }
    }

    val size: Int get() = map.size

    fun get(key: K): V? {
        val entry = map[key] ?: return null
        moveToNewest(entry)
        return entry.value
    }

    fun set(key: K, value: V) {
        if (maxSize == 0) return
        val existing = map[key]
        if (existing != null) {
            // Replacing the value of an existing key refreshes its recency and never evicts.
            existing.value = value
            moveToNewest(existing)
            return
        }

        val entry = Entry(key, value)
        map[key] = entry
        append(entry)
        // Each insert grows the map by one, so at most one eviction is needed. For example, with
        // maxSize 2, inserting A, B and then C removes A.
        if (map.size > maxSize) {
            oldest?.let { evicted ->
                detach(evicted)
                map.remove(evicted.key)
            }
        }
    }

    fun clear() {
        map.clear()
        oldest = null
        newest = null
    }

    private fun moveToNewest(entry: Entry<K, V>) {
        // An entry that is already newest needs no relinking, and detaching it would needlessly
        // move the newest pointer.
        if (entry === newest) return
        detach(entry)
        append(entry)
    }

    private fun detach(entry: Entry<K, V>) {
        val previous = entry.previous
        val next = entry.next
        // A missing neighbour means the entry sits at that end of the list, so the oldest or
        // newest pointer moves instead.
        if (previous == null) {
            oldest = next
        } else {
            previous.next = next
        }
        if (next == null) {
            newest = previous
        } else {
            next.previous = previous
        }
        entry.previous = null
        entry.next = null
    }

    private fun append(entry: Entry<K, V>) {
        entry.previous = newest
        newest?.next = entry
        if (oldest == null) oldest = entry
        newest = entry
    }
}
