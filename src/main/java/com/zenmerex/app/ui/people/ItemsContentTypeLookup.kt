package com.zenmerex.app.ui.people

/** Тип содержимого элемента списка по его индексу. */
class ItemsContentTypeLookup(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
