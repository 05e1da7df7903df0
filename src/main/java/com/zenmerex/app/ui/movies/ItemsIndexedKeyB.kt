package com.zenmerex.app.ui.movies

/** Item key for an index, computed by [key] from the index and the item. */
class ItemsIndexedKeyB(private val key: Function2<Int, Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws before key is called.
        return key.invoke(index, items[index])
    }
}
