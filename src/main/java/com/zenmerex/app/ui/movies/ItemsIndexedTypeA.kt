package com.zenmerex.app.ui.movies

/** Content type of the item at an index; there is none, so always null. */
class ItemsIndexedTypeA(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Read only for the bounds check: an index outside items throws.
        items[index]
        return null
    }
}
