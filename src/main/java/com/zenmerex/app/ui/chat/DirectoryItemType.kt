package com.zenmerex.app.ui.chat

class DirectoryItemType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // The read only bounds-checks the index; every index maps to null.
        items[p1]
        return null
    }
}
