package com.zenmerex.app.core.assistants

/** Seasonal outfit choice; an unknown key falls back to [Season]. */
enum class OutfitChoice(val key: String, val title: String) {
    None("none", "Без образа"),
    Season("season", "По сезону"),
    Winter("winter", "Зима"),
    NewYear("newyear", "Новый год");

    companion object {
        /**
         * A null key matches no entry either, so it also yields Season.
         */
        fun of(key: String?): OutfitChoice = entries.firstOrNull { it.key == key } ?: Season
    }
}
