/*
 * Adapts a key function of index and item into an index-only lookup over items.
 */
package com.zenmerex.app.ui.chat

class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
