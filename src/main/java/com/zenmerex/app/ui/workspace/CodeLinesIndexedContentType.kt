/*
 * Content type lookup that returns null, though the index is still bounds-checked against items.
 */
package com.zenmerex.app.ui.workspace

class CodeLinesIndexedContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
