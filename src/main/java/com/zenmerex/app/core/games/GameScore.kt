/*
 * Tallies concluded games into a win/draw/loss record per rival assistant, counted from the
 * human's side.
 */
package com.zenmerex.app.core.games

/** Win/draw/loss record — W counts the human's wins against that assistant. */
data class GameScore(val won: Int = 0, val drawn: Int = 0, val lost: Int = 0) {
    val total: Int get() = won + drawn + lost

    companion object {
        /** Fold the concluded games into per-assistant records. */
        fun byAssistant(games: Collection<GameItem>): Map<String, GameScore> {
            var out = mapOf<String, GameScore>()
            for (g in games) {
                // Unfinished games, games with no human side, and rivals with no assistant are
                // skipped.
                val result = g.result ?: continue
                val human = g.humanSide ?: continue
                val rival = g.player(human.other).assistant ?: continue
                val cur = out[rival] ?: GameScore()
                val next = when {
                    // A null winner is a draw, and any winner other than the human is a loss; e.g.
                    // a rival win adds one to lost.
                    result.winner == null -> cur.copy(drawn = cur.drawn + 1)
                    result.winner != human -> cur.copy(lost = cur.lost + 1)
                    else -> cur.copy(won = cur.won + 1)
                }
                out = out + (rival to next)
            }
            return out
        }
    }
}
