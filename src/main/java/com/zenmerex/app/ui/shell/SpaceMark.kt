package com.zenmerex.app.ui.shell

/** Отметка на кнопке пространства: счётчик и точка. */
data class SpaceMark(
    /** Число на отметке (0 — без счётчика). */
    val count: Int = 0,
    /** Показывать ли точку. */
    val dot: Boolean = false,
) {
    /**
     * Data class equality makes any SpaceMark(0, false) equal to None.
     */
    companion object {
        /** Пустая отметка. */
        val None = SpaceMark()
    }
}
