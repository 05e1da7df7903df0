/*
 * Visual table styles, each with a stored key, title and subtitle.
 */
package com.zenmerex.app.ui.games.tables

enum class TableStyle(
  val key: String,
  val title: String,
  val sub: String,
) {
  Casino("a", "Казино", "зелёный"),
  Modern("b", "Модерн", "графит"),
  Lamp("c", "Под лампой", "дерево"),
  ;

  /**
   * Maps a saved key to its style; a null or unmatched key yields Casino.
   */
  companion object {
    /** Неизвестный ключ — Казино. */
    fun of(key: String?): TableStyle =
      entries.firstOrNull { it.key == key } ?: Casino
  }
}
