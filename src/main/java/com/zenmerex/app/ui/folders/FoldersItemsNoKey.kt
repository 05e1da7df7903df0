package com.zenmerex.app.ui.folders

/** Тип содержимого по умолчанию — null. */
private object FoldersItemsNoKey : (Any?) -> Any? {
  /**
   * The argument is ignored, so every item shares the same null content type.
   */
  override fun invoke(v: Any?): Any? = null
}
