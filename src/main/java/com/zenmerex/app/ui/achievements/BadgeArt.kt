package com.zenmerex.app.ui.achievements

import androidx.compose.ui.graphics.Color

import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.core.achievements.AchievementSection

/**
 * Цвета медалей: кайма по рарности, заливка по секции, приглушённые цвета для ещё не полученных
 * (пары `*_LIGHT`/`*_DARK` для светлой и тёмной темы).
 */
object BadgeArt {
    /**
     * Rim stops run from lightest to darkest, and GOLD follows the same order.
     */
    val SILVER = listOf(Color(0xFFFFFFFF), Color(0xFFDDE1E9), Color(0xFFA3AABA))
    val GOLD = listOf(Color(0xFFFFF4C2), Color(0xFFF5C443), Color(0xFFC2840E))
    /**
     * PEARL has five stops, not three, so rim lists do not have a fixed length.
     */
    val PEARL = listOf(
        Color(0xFFFFC4E6), Color(0xFFC2CCFF), Color(0xFFA9F0DC), Color(0xFFFFE7A6), Color(0xFFF7B5DA),
    )

    // Не полученные: кайма и заливка для светлой/тёмной темы
    val OFF_RIM_LIGHT = listOf(Color(0xFFEDECF2), Color(0xFFCFCED8))
    val OFF_RIM_DARK = listOf(Color(0xFF46454F), Color(0xFF34333C))
    val OFF_FILL_LIGHT = Color(0xFFE6E5EC)
    val OFF_FILL_DARK = Color(0xFF2C2B33)

    // Иконка на не полученных для светлой/тёмной темы
    val OFF_ICON_LIGHT = Color(0xFFB6B5C2)
    val OFF_ICON_DARK = Color(0xFF5A5964)

    // Цвет текста редких для светлой/тёмной темы
    fun rareInk(dark: Boolean): Color = Color(if (dark) 0xFFF6C84E else 0xFF7A4E00)

    // Цвет текста секретных для светлой/тёмной темы
    fun secretInk(dark: Boolean): Color = Color(if (dark) 0xFFC9C2FF else 0xFF4E3FA8)

    /** Плашка рарности: фон и цвет текста. От темы зависит только плашка без рарности. */
    fun pill(rarity: AchievementRarity?, dark: Boolean): Pair<Color, Color> = when (rarity) {
        AchievementRarity.Common -> Color(0xFFE9ECF2) to Color(0xFF4A5160)
        // The Rare pill background is the same colour as rareInk(dark = true).
        AchievementRarity.Rare -> Color(0xFFF6C84E) to Color(0xFF5A3E00)
        AchievementRarity.Secret -> Color(0xFFD7D2FF) to Color(0xFF3F3570)
        null -> if (dark) Color(0xFF3B3A43) to Color(0xFF8E8C9C) else Color(0xFFE6E5EC) to Color(0xFF9B9AA8)
    }

    /**
     * An exhaustive when: a new rarity will not compile until it gets a rim here.
     */
    fun rim(rarity: AchievementRarity): List<Color> = when (rarity) {
        AchievementRarity.Common -> SILVER
        AchievementRarity.Rare -> GOLD
        AchievementRarity.Secret -> PEARL
    }

    /**
     * Two stops: the section's top colour first, then its bottom colour.
     */
    fun fill(section: AchievementSection): List<Color> = listOf(Color(section.top), Color(section.bottom))

    val CROWN = Color(0xFFFFD34D)
    val WARM = Color(0xFFF2B33D)
    val PEARL_TINT = Color(0xFF9B8CFF)
}
