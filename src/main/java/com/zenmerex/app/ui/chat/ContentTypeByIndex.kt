/*
 * Turns a per-item contentType function into a lookup by list index over items.
 */
package com.zenmerex.app.ui.chat

internal class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
