package com.zenmerex.app.ui.apps

/** Состояние загрузки одной секции экрана. */
internal sealed interface Part<out T> {
    /**
     * Through `out T`, Part<Nothing> fits any Part<T>, so one Loading serves all sections.
     */
    data object Loading : Part<Nothing>
    data class Ok<T>(val value: T) : Part<T>
    data class Failed(val message: String) : Part<Nothing>
}
