package com.zenmerex.app.ui.memory

/** Item key for an indexed lazy list: passes the index and the item at it to [key]. */
internal class ItemsIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * i must be within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
