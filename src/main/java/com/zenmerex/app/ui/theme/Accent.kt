package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Акцент темы: название и цвета для светлой и тёмной схем.
 */
enum class Accent(val title: String, val light: Color, val dark: Color) {
    /**
     * Renaming an entry changes its brandId, which is built from the lowercased name: Violet gives
     * "zenmerex-violet", Graphite gives "zenmerex-graphite".
     */
    Violet("Фиолетовый", Color(0xFF635590), Color(0xFFB7A8E8)),
    Blue("Синий", Color(0xFF2F5DB8), Color(0xFFA9C3FF)),
    Teal("Бирюзовый", Color(0xFF00796B), Color(0xFF7ED6C6)),
    Green("Зелёный", Color(0xFF3A7D3E), Color(0xFF9ED79A)),
    Orange("Оранжевый", Color(0xFFB25E00), Color(0xFFFFB77A)),
    Rose("Малиновый", Color(0xFFB3264E), Color(0xFFFFB1C2)),
    Graphite("Графит", Color(0xFF4A4F57), Color(0xFFC3C7CF));

    /** Идентификатор бренд-схемы: zenmerex-<name>. */
    val brandId: String get() = "zenmerex-${name.lowercase()}"
}
