/*
 * Pairs each rarity with a lookup key and a display title.
 */
package com.zenmerex.app.core.achievements

/** Редкость достижения: ключ и заголовок. */
enum class AchievementRarity(val key: String, val title: String) {
    Common("common", "Обычное"),
    Rare("rare", "Редкое"),
    Secret("secret", "Секретное");

    companion object {
        /**
         * A null or unmatched key returns null.
         */
        fun of(key: String?): AchievementRarity? = entries.find { it.key == key }
    }
}
