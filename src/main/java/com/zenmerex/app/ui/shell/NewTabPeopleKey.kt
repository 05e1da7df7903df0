/*
 * Maps an index to the caller-supplied key for that list item.
 */
package com.zenmerex.app.ui.shell

class NewTabPeopleKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) :
    Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
