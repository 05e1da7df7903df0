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

/** Why the table refused a move or an action, in words (the codes of TableItem, ServerTables and the relay). */
fun tableRefusal(code: String): String = when (code) {
    "stale" -> "Стол успел измениться — посмотрите и попробуйте ещё раз"
    "not_your_turn" -> "Сейчас не ваш ход"
    "illegal_move", "illegal" -> "Так ходить нельзя"
    "over" -> "Партия уже закончилась"
    "dealing" -> "Дилер ещё раздаёт"
    "rules" -> "Эта партия по новым правилам — обновите приложение"
    "broken" -> "Партия остановлена: в записи ход, который здесь не принимается"
    "missing" -> "Такого стола уже нет"
    "full" -> "За столом нет свободных мест"
    "too_soon" -> "Ещё рано"
    else -> "Не получилось — проверьте связь и попробуйте ещё раз"
}
