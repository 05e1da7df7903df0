package com.zenmerex.app.ui.games.tables

/**
 * Кнопка полосы действий.
 */
data class BarAction(
    val text: String,
    val tone: ActTone,
    /** Отвечает ли на нажатие. */
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
