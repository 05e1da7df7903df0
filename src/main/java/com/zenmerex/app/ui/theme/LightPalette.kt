package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Светлая тема: шаги 0..900. */
class LightPalette(val id: String, val name: String, val ui: LongArray, val ink: LongArray, val stroke: Long) {
    /** Цвет по номеру шага 0..900. */
    fun ui(step: Int): Color = Color(ui[LIGHT_STEPS.indexOf(step)])

    /** Цвет текста/иконки по уровню: 100/75/50/30. */
    fun ink(level: Int): Color = Color(ink[listOf(100, 75, 50, 30).indexOf(level)])

    companion object {
        /** The form of [CrmPalettes]: surface steps, ink levels and the stroke. */
        operator fun invoke(id: String, name: String, surface: LongArray, hues: LongArray, primary: Long) = LightPalette(id, name, surface, hues, primary)

        // The ui array is indexed by position in this list, so ui(50) reads ui[1]. A step not
        // listed gives index -1 and throws.
        val LIGHT_STEPS = listOf(0, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900)
    }
}
