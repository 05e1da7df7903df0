package com.zenmerex.app.core.games

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Moves of a game file, checked by the game's own rules (Chess.kt, Draughts.kt) through GameItem.play. */
class GameItemPlayTest {
    private fun game(kind: GameKind) =
        GameItem.new("g1", kind, GamePlayer.human("Me"), GamePlayer.assistant("a1", "Bot"), now = 1L)

    @Test fun chessPlaysALegalMoveAndRefusesAnIllegalOne() {
        val played = game(GameKind.Chess).play(Side.White, "e2e4", ply = 0, now = 2L) as GameChange.Done
        assertEquals(listOf("e2e4"), played.game.ids)
        assertEquals(Side.Black, played.game.replay().last.turn)
        assertEquals("e4", played.game.replay().texts.single())
        // A pawn can't go three squares, and White can't move twice in a row.
        assertEquals(GameChange.Refused("illegal_move"), played.game.play(Side.Black, "e7e4", 1, 3L))
        assertEquals(GameChange.Refused("not_your_turn"), played.game.play(Side.White, "d2d4", 1, 3L))
    }

    @Test fun draughtsPlaysALegalMoveAndRefusesAnIllegalOne() {
        val played = game(GameKind.Draughts).play(Side.White, "c3-d4", ply = 0, now = 2L) as GameChange.Done
        assertEquals(listOf("c3-d4"), played.game.ids)
        assertEquals(Side.Black, played.game.replay().last.turn)
        // Men move diagonally forward only: straight ahead is refused.
        assertEquals(GameChange.Refused("illegal_move"), played.game.play(Side.Black, "f6-f5", 1, 3L))
        assertTrue(played.game.play(Side.Black, "f6-e5", 1, 3L) is GameChange.Done)
    }
}
