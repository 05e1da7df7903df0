/*
 * Three name prompts, each carrying a title, initial text and action label.
 */
package com.zenmerex.app.ui.folders

enum class NameAsk(val title: String, val initial: String, val action: String) {
  Folder("Новая папка", "Новая папка", "Создать"),
  File("Новый файл", "Заметка.md", "Создать"),
  Rename("Переименовать", "", "Переименовать"),
}
