package com.zenmerex.app.ui.workspace

/** Default content type for the file list's lazy items: none. */
internal object FilesTabNullKey : (Any?) -> Any? {
  /**
   * Every item gets the same null type, so all items share one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
