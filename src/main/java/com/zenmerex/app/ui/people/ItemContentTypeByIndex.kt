/*
 * Turns an item-based content-type lambda into a lookup by index into a fixed list.
 */
package com.zenmerex.app.ui.people

private class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
