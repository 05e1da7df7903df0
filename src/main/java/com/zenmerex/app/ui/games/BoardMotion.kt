package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Анимация хода на доске: текущий ход, часы анимации и показанная позиция [shownAt].
 */
class BoardMotion(shown: Int) {
    var motion by mutableStateOf<MoveMotion?>(null)
    /**
     * Starts at 0; running() compares its value with the landed mark of motion, so both share one
     * time scale.
     */
    val clock = Animatable(0f)
    var shownAt by mutableStateOf(shown)

    /** Анимация ещё не дошла до приземления фигуры. */
    fun running() = motion?.let { clock.value < it.landed } == true
}
