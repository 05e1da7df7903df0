package com.zenmerex.app.ui.settings

/**
 * Looks up the key of the list item at an index by applying the key
 * function to that item.
 */
internal class ItemKeyLookup(
    private val itemsKey: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key is recomputed on every call.
     */
    override operator fun invoke(index: Int): Any = itemsKey(items[index])
}
