/*
 * Maps a lazy-list index to key(index, item at that index).
 */
package com.zenmerex.app.ui.folders

private class FoldersIndexedKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(i, items[i])
}
