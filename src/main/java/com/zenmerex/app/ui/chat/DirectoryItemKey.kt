package com.zenmerex.app.ui.chat

/**
 * Adapts a key function of index and item to an index-only lookup.
 */
class DirectoryItemKey(private val key: (Int, Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
