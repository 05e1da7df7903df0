package com.zenmerex.app.core.games

/** A side of the board; [key] is its string form. */
enum class Side(val key: String) {
    White("white"), Black("black");

    val other get() = if (this == White) Black else White

    companion object {
        /**
         * A null or unknown key gives null rather than throwing.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key }
        /** Maps the colour letters `w`/`b` to a side. */
        fun ofColor(c: Char?) = when (c) { 'w' -> White; 'b' -> Black; else -> null }
    }
}
