/*
 * Maps a lazy-list index to key applied to its item alone.
 */
package com.zenmerex.app.ui.folders

private class FoldersItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
