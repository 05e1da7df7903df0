/*
 * Keeps up to capacity font resources built from font byte arrays, reuses them by array identity,
 * and disposes the least recently used one when full.
 */
package com.hrm.latex.renderer.utils

internal class FontResourceCache<T>(
    private val capacity: Int = 32,
    private val create: (ByteArray) -> T?,
    private val dispose: (T) -> Unit
) {
    private class Entry<T>(
        val bytes: ByteArray,
        val value: T
    )

    private val entries = ArrayList<Entry<T>>(capacity + 1)

    init {
        require(capacity > 0) { "字体缓存容量必须大于 0" }
    }

    fun <R> withValue(bytes: ByteArray, block: (T) -> R): R? {
        for (index in entries.indices.reversed()) {
            val entry = entries[index]
            // Keys match by reference, so an equal copy of the same bytes creates a second entry.
            if (entry.bytes === bytes) {
                if (index != entries.lastIndex) {
                    entries.removeAt(index)
                    entries.add(entry)
                }
                return block(entry.value)
            }
        }

        // A failed create caches nothing and returns null without calling block.
        val created = create(bytes) ?: return null
        entries.add(Entry(bytes, created))
        if (entries.size > capacity) {
            val evicted = entries.removeAt(0)
            dispose(evicted.value)
        }
        return block(created)
    }

    fun clear() {
        // Every entry is disposed even if some disposals fail; only the first failure is rethrown,
        // after the list is empty.
        var releaseFailure: Throwable? = null
        while (entries.isNotEmpty()) {
            val entry = entries.removeAt(entries.lastIndex)
            try {
                dispose(entry.value)
            } catch (error: Throwable) {
                if (releaseFailure == null) releaseFailure = error
            }
        }
        releaseFailure?.let { throw it }
    }
}
