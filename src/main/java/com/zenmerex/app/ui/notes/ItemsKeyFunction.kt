/*
 * Adapts a key function of index and item to one of index alone.
 */
package com.zenmerex.app.ui.notes

private class ItemsKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
