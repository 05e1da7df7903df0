/*
 * Reads items[index], then returns the same null content type for every row.
 */
package com.zenmerex.app.ui.chat

class DirectoryItemType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
