/*
 * Holds a screen wallpaper as plain data, where the kind picks the variant and the other fields
 * carry its colors, pattern or image and its effect levels.
 */
package com.zenmerex.app.ui.theme

/**
 * Обои экрана. Чистые данные без элементов Compose.
 */
data class Wallpaper(
    val kind: Kind = Kind.Plain,
    val colors: List<Long> = emptyList(),
    val pattern: String? = null,
    val image: String? = null,
    val intensity: Float = 0.5f,
    val dim: Float = 0f,
    val blur: Float = 0f,
    val back: List<Long> = emptyList(),
) {
    /**
     * True only for the Plain kind, even when colors, pattern or image are set.
     */
    val isPlain: Boolean get() = kind == Kind.Plain

    /**
     * Тип обоев.
     */
    enum class Kind { Plain, Color, Gradient, Pattern, Image }
}
