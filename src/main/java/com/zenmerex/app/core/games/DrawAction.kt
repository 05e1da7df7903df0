package com.zenmerex.app.core.games

/**
 * Действие игрока при ничьей: предложить, принять или отклонить.
 */
enum class DrawAction { Offer, Accept, Decline }
