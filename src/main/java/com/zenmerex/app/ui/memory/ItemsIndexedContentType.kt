package com.zenmerex.app.ui.memory

/** Content type for an indexed lazy list: always null, so all rows share one content type. */
internal class ItemsIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading the item keeps the bounds check: an out-of-range i throws.
        items[i]
        return null
    }
}
