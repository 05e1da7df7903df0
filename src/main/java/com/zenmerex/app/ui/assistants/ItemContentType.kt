package com.zenmerex.app.ui.assistants

/** Content type of the item at index i, taken from [contentType] applied to that item. */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; there is no clamping.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
