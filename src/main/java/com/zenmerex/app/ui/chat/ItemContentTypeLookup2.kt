package com.zenmerex.app.ui.chat

/** Тип содержимого элемента списка по его индексу. */
private class ItemContentTypeLookup2<T : Any>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {

    /**
     * Reads the list captured at construction. An index outside it throws. The result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
