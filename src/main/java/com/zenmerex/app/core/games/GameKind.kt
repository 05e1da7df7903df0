/*
 * The game kinds, each with a storage key and a display title.
 */
package com.zenmerex.app.core.games

/** Известные виды игры. */
enum class GameKind(val key: String, val title: String) {
    Chess("chess", "Шахматы"),
    Draughts("draughts", "Шашки");

    companion object {
        /**
         * A null or unknown key gives null.
         */
        fun of(key: String?): GameKind? = entries.firstOrNull { it.key == key }
    }
}
