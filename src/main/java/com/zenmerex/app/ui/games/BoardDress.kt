package com.zenmerex.app.ui.games

/** Оформление доски: тема [board] и стили белых и чёрных фигур. */
data class BoardDress(
    val board: BoardLook = BoardLook.Lilac,
    val white: String = "classic",
    val black: String = "classic",
)
