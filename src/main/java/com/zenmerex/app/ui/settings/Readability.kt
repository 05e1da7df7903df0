package com.zenmerex.app.ui.settings

import androidx.compose.ui.graphics.Color

import com.zenmerex.app.ui.theme.contrast

// Пара цветов «фон + текст» и контраст текста относительно фона.
class Readability(
    val fill: Color,
    val ink: Color,
    val inkPicked: Boolean,
) {
    /**
     * Computed once at construction; later changes elsewhere never update it.
     */
    val ratio: Float = contrast(ink, fill)
}
