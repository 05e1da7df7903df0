/*
 * Index-based key lookup that passes the position and the item to the key function.
 */
package com.zenmerex.app.ui.workspace

class CodeLinesIndexedItemKey(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}
