/*
 * Holds a fixed list of pattern id/title pairs and looks up a Russian title by id, with a
 * fallback.
 */
package com.zenmerex.app.ui.theme

/** Названия готовых узоров по id. */
object Patterns {
    class Pattern(val id: String, val title: String)

    val all = listOf(
        Pattern("doodles", "Рисунки"), Pattern("cats_dogs", "Кошки и собаки"),
        Pattern("love", "Любовь"), Pattern("forest", "Лес"),
        Pattern("snowflakes", "Снежинки"), Pattern("unicorns", "Единороги"),
        Pattern("food", "Еда"), Pattern("games", "Игры"),
        Pattern("math", "Математика"), Pattern("mystic", "Мистика"),
        Pattern("space_cats", "Космокоты"), Pattern("space", "Космос"),
        Pattern("underwater", "Под водой"), Pattern("christmas", "Новый год"),
        Pattern("zoo", "Зоопарк"), Pattern("cats", "Кошки"),
    )

    /**
     * firstOrNull scans in list order, so a null or unlisted id matches nothing and yields the
     * generic fallback title.
     */
    fun title(id: String?): String = all.firstOrNull { it.id == id }?.title ?: "Узор"
}
