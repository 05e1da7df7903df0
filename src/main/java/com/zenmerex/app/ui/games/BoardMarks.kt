package com.zenmerex.app.ui.games

/** Всё, что рисуется поверх клеток и фигур. */
data class BoardMarks(
    /** Клетки последнего хода. */
    val last: List<Int> = emptyList(),
    /** Выбранная клетка. */
    val selected: Int? = null,
    /** Куда можно сходить (тихо). */
    val dots: List<Int> = emptyList(),
    /** Куда можно сходить со взятием. */
    val rings: List<Int> = emptyList(),
    /** Клетка короля под шахом. */
    val check: Int? = null,
    /** Фигуры, которые обязаны бить. */
    val must: List<Int> = emptyList(),
    /** Путь серии выбранной фигуры. */
    val path: List<Int>? = null,
    /** Взятые фигуры. */
    val taken: List<Int> = emptyList(),
    /** Путь последнего хода. */
    val lastPath: List<Int>? = null,
)
