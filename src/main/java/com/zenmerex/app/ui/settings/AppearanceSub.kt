/*
 * Lists the appearance sections in tree order. Level gives depth, and each level-3 entry follows
 * the level-2 entry it sits under. Unless an entry sets them, variant is on and phone preview and
 * one column are off.
 */
package com.zenmerex.app.ui.settings

/**
 * Узлы дерева разделов «Внешность».
 */
enum class AppearanceSub(
    val title: String,
    val level: Int,
    val variant: Boolean = true,
    val phonePreview: Boolean = false,
    val oneColumn: Boolean = false,
) {
    /**
     * The only level-1 entry, and its title is empty.
     */
    Theme("", 1, phonePreview = true),
    Colors("Цвета", 2),
    Palettes("Палитры", 3),
    Background("Фон чата", 2, phonePreview = true),
    Patterns("Узор", 3),
    Messages("Сообщения", 2, phonePreview = true),
    Glass("Стекло", 2, variant = false, oneColumn = true),
    GlassPanels("Панели", 3, variant = false, oneColumn = true),
    GlassFields("Поиск и поле", 3, variant = false, oneColumn = true),
    GlassMenus("Меню", 3, variant = false, oneColumn = true),
    GlassBubbles("Пузыри", 3, variant = false, phonePreview = true),
    Font("Шрифт и размер", 2, variant = false),
    Detailed("Все параметры", 2),
}
