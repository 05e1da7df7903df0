package com.zenmerex.app.ui.notes

/** No content type is given; every item shares the default one. */
private class ItemsTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, as the key lookup does.
        items[index]
        return null
    }
}
