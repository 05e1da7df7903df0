package com.zenmerex.app.ui.games.tables

/**
 * Размер кнопки действия: высота, отступ, кегль и значок.
 */
enum class ActSize(val h: Float, val pad: Float, val font: Float, val icon: Float) {
    Lobby(48f, 18f, 16.5f, 22f),
    /**
     * Tier is the tallest; One is shorter but has the widest padding.
     */
    Tier(54f, 18f, 18f, 22f),
    One(46f, 22f, 16.5f, 22f),
    /** Компактная. */
    Plate(36f, 14f, 14f, 18f),
}
