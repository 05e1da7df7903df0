package com.zenmerex.app.ui.chat

/** Ключ элемента списка по его индексу. */
private class ItemKeyLookup3<T : Any>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {

    /**
     * Reads the list captured at construction. An index outside it throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
