package com.zenmerex.app.ui.games

/** Строка табло: игрок и его счёт по играм. */
class ScoreLine(
    val key: String,
    val name: String,
    val human: Boolean,
    val person: String?,
    val pack: String?,
    val byGame: List<Pair<String, Pair<Int, Int>>>,
) {
    /**
     * Adds both sides of every pair: 3:2 and 1:0 give 6.
     */
    val total: Int get() = byGame.sumOf { (_, wl) -> wl.first + wl.second }

    /** Счёт по играм одной строкой: «игра a:b · …». */
    val words: String
        get() = byGame.joinToString(" · ") { (g, wl) -> "$g ${wl.first}:${wl.second}" }
}
