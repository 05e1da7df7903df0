/*
 * Search modes, each pairing a tab label with the placeholder text of its input.
 */
package com.zenmerex.app.ui.sessions

enum class SearchTab(
    val title: String,
    val placeholder: String,
) {
    Messages("Сообщения", "Текст в сообщениях"),
    Chats("Чаты", "Название или папка чата"),
    Machine("На компьютере", "Чаты на компьютере"),
}
