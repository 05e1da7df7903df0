package com.zenmerex.app.ui.settings

/** Sibling of [ItemKeyLookup] for contentType lambdas. */
internal class ItemContentTypeLookup(
    private val itemsType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type is recomputed on every call.
     */
    override operator fun invoke(index: Int): Any? = itemsType(items[index])
}
