/*
 * Adapts a per-item key function to an index-based lookup over a fixed list.
 */
package com.zenmerex.app.ui.workspace

class ChangesTabItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
