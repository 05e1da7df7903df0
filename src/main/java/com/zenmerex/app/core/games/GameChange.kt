/*
 * The outcome of changing a game: either the new game or a refusal code.
 */
package com.zenmerex.app.core.games

/** Исход изменения партии. */
sealed interface GameChange {
    data class Done(val game: GameItem) : GameChange

    data class Refused(val code: String) : GameChange
}
