package com.zenmerex.app.ui.games.tables

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Время на ход словами, как на странице настроек игр: 0 — без ограничений, до минуты — секунды, дальше — минуты. */
fun timerWords(sec: Int): String = when {
    sec <= 0 -> "Без ограничений"
    sec < 60 -> "$sec секунд"
    else -> "${sec / 60} мин"
}

/** The page's text colour at [alpha], for quieter lines under a title. */
@Composable
fun textOf(alpha: Float): Color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
