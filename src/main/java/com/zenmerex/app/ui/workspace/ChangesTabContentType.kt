/*
 * Adapts a per-item content type function to an index-based lookup over a fixed list.
 */
package com.zenmerex.app.ui.workspace

class ChangesTabContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
