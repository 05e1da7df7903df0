package com.zenmerex.app.core.games

/**
 * One fully-specified move from a rules engine.
 *
 *  - [id]: move id.
 *  - [text]: the move notation.
 *  - [path]: the full square path; [from] is its first entry and [to] its last.
 *  - [captured]: squares of captured pieces; a move is a capture when this is not empty.
 */
data class GameMove(
    val id: String,
    val text: String,
    val path: List<Int>,
    val captured: List<Int>,
    /** promotion piece, or null when this is not a promotion move. */
    val promotion: Char? = null,
    /** move gives check. */
    val check: Boolean = false,
) {
    /**
     * path must hold at least one square, since first() and last() throw on an empty list.
     */
    val from: Int get() = path.first()
    val to: Int get() = path.last()
    val capture: Boolean get() = captured.isNotEmpty()
}
