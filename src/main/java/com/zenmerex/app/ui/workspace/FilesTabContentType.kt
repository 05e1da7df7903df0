package com.zenmerex.app.ui.workspace

/** Looks up the content type of the file list item at an index. */
internal class FilesTabContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Index must be within items; the type comes from the item itself.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
