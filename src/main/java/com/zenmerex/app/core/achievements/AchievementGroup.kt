package com.zenmerex.app.core.achievements

/** Группы достижений с заголовками. */
enum class AchievementGroup(val title: String) {
    /**
     * Reordering these changes ordinal values and the order of entries.
     */
    Games("Игры"),
    People("Ассистенты и люди"),
    Apps("Мини-приложения"),
}
