package com.zenmerex.app.ui.folders

private class FoldersIndexedContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    // Тип содержимого не задан; обращение к элементу сохраняет проверку индекса.
    items[i]
    return null
  }
}
