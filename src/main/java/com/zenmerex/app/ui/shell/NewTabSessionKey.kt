/*
 * Looks up items at the index and returns the caller's key.
 */
package com.zenmerex.app.ui.shell

class NewTabSessionKey<T>(private val key: (Int, T) -> Any, private val items: List<T>)
    : (Int) -> Any { override fun invoke(i: Int): Any = key(i, items[i]) }
