package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Тёмная тема: шаги 100..1000. */
class DarkPalette(val id: String, val name: String, val ui: LongArray, val ink: LongArray) {
    /** Цвет по номеру шага 100..1000. */
    fun ui(step: Int): Color = Color(ui[DARK_STEPS.indexOf(step)])

    /** Цвет текста/иконки по уровню: 100/75/50/30/20/10. */
    fun ink(level: Int): Color = Color(ink[listOf(100, 75, 50, 30, 20, 10).indexOf(level)])

    companion object {
        /** The form of [CrmPalettes]: surface steps and ink levels. */
        operator fun invoke(id: String, name: String, surface: LongArray, hues: LongArray) = DarkPalette(id, name, surface, hues)

        // The ui array is indexed by position in this list, so ui(300) reads ui[2]. A step not
        // listed gives index -1 and throws.
        val DARK_STEPS = listOf(100, 200, 300, 400, 500, 600, 700, 800, 900, 1000)
    }
}
