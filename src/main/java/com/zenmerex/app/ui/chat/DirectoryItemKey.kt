/*
 * Turns a key function that takes (index, item) into one that takes only an index, by looking the
 * item up in items.
 */
package com.zenmerex.app.ui.chat

class DirectoryItemKey(private val key: (Int, Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
