/*
 * Maps a lazy-list index to contentType applied to its item.
 */
package com.zenmerex.app.ui.folders

private class FoldersItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
