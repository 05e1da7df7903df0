/*
 * Lists the colour tokens offered by the theme editor. Each constant carries a user-facing Russian
 * title and a group label. Declaration order keeps the constants of each group next to each other:
 * backgrounds and panels, messages, text, accent, then states.
 */
package com.zenmerex.app.ui.theme

/** Theme editor tokens: display title and group. */
enum class TokenKey(val title: String, val group: String) {
    /**
     * The group is a plain string, so constants that belong together must repeat identical text.
     */
    Bg("Фон", "Фон и панели"),
    Panel("Панель чатов", "Фон и панели"),
    Rail("Полоса значков слева", "Фон и панели"),
    Card1("Карточки и поле сообщения", "Фон и панели"),
    Card2("Карточка на карточке, меню", "Фон и панели"),
    Card3("Выделение", "Фон и панели"),
    Field("Поля ввода", "Фон и панели"),
    Border("Разделители", "Фон и панели"),
    // Сообщения
    Bubble("Ваши сообщения", "Сообщения"),
    /**
     * Each text token follows the background token it is drawn on, such as Bubble with BubbleText.
     */
    BubbleText("Текст ваших сообщений", "Сообщения"),
    AgentBubble("Пузыри агента", "Сообщения"),
    AgentBubbleText("Текст в пузырях агента", "Сообщения"),
    Code("Фон кода", "Сообщения"),
    CodeText("Текст кода", "Сообщения"),
    Link("Ссылки", "Сообщения"),
    // Текст
    Text("Текст", "Текст"),
    Text75("Второстепенный текст", "Текст"),
    Text50("Подписи", "Текст"),
    Text30("Неактивное", "Текст"),
    // Акценты
    Accent("Акцент", "Акцент"),
    /**
     * OnAccent is the text colour drawn on top of Accent.
     */
    OnAccent("Текст на акценте", "Акцент"),
    AccentSoft("Мягкий акцент (новый чат, выбранное)", "Акцент"),
    Tonal("Кнопки", "Акцент"),
    // Состояния
    Success("Успех", "Состояния"),
    Warning("Внимание", "Состояния"),
    Danger("Ошибка", "Состояния"),
    Info("Информация", "Состояния"),
}
