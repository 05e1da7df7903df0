/*
 * Holds a board snapshot, the side to move and an optional checked square. Equality compares array
 * contents, and hashCode skips check yet stays consistent with equals.
 */
package com.zenmerex.app.core.games

data class GamePosition(
    val board: CharArray,
    val turn: Side,
    val check: Int? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is GamePosition &&
            board.contentEquals(other.board) &&
            turn == other.turn &&
            check == other.check

    override fun hashCode(): Int = 31 * board.contentHashCode() + turn.hashCode()
    override fun toString() = "GamePosition(board=${board.contentToString()}, turn=$turn, check=$check)"
}
