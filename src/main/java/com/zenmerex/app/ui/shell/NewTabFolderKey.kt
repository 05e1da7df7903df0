/*
 * Turns an index into the caller's key for that list item.
 */
package com.zenmerex.app.ui.shell

class NewTabFolderKey<T>(private val key: (Int, T) -> Any, private val items: List<T>)
    : (Int) -> Any? { override fun invoke(i: Int): Any? = key(i, items[i]) }
