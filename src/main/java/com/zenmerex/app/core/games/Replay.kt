package com.zenmerex.app.core.games

/** Positions and moves of a game, with its end if it has one. */
data class Replay(
    val kind: GameKind,
    val positions: List<GamePosition>,
    val played: List<GameMove>,
    val moves: List<GameMove>,
    val end: GameEnd?,
    val brokenAt: Int?,
) {
    /**
     * Throws if [positions] is empty.
     */
    val last: GamePosition get() = positions.last()
    /**
     * Covers only played moves, not [moves].
     */
    val texts get() = played.map { it.text }
}
