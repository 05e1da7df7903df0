package com.zenmerex.app.ui.workspace

/** Looks up the key of the file list item at an index. */
internal class FilesTabItemKey(
  private val keys: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * Index must be within items; the key comes from the item itself.
   */
  override fun invoke(index: Int): Any = keys(items[index])
}
