/*
 * Builds a read-only view of one game from side me by replaying the game log once when
 * constructed, then derives turn, end state, captured pieces, filtered says and Russian result
 * texts from that replay. The replay, stuck code, end and turn are stored in declaration order, so
 * turn relies on end and stuck being set first. The getters recompute from game on each read. A
 * stored game result takes priority over the end the replay detects.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.Delegations

/** Derived UI view of one game as seen from side [me]. */
class GameView(val game: GameItem, val me: Side? = game.humanSide) {
    val replay = game.replay()
    /** Error code when the game log can't be replayed. */
    val stuck = game.unplayable(replay)?.code
    /**
     * A stored result, such as a resignation, ends the game even when the replayed position itself
     * has no end.
     */
    val end: GameEnd? = game.result?.let { GameEnd(it.winner, it.reason) } ?: replay.end
    val over get() = end != null
    /** Side to move; null once the game is over or stuck. */
    val turn: Side? = if (end == null && stuck == null) replay.last.turn else null
    val assistantSide get() = game.assistantSide
    val myTurn get() = me != null && turn == me
    val thinking get() = turn != null && turn == assistantSide

    /**
     * With no side (a spectator), the black player is treated as the opponent.
     */
    val opponent get() = me?.let { game.player(it.other) } ?: game.black
    val opponentName get() = opponent.name ?: if (opponent.isAssistant) "Ассистент" else "Соперник"

    /** The latest say not from [me]; once the game is over, the latest one after the end. */
    val lastSay: GameSay? get() =
        if (over) endSay else game.says.filter { it.side != me }.lastOrNull()
    val endSay: GameSay? get() =
        game.says.filter { it.side != me && it.afterEnd(game.result) }.lastOrNull()
    val playSays: List<GameSay> get() = game.says.filter { !it.afterEnd(game.result) }

    /** The other side has offered a draw. */
    val drawToMe get() = !over && me != null && game.drawOffer?.side == me.other
    /** We have offered a draw. */
    val drawFromMe get() = !over && me != null && game.drawOffer?.side == me

    /**
     * Two plies make one full move: 0 plies gives move 1, 3 plies gives move 2.
     */
    val moveNumber get() = replay.played.size / 2 + 1

    val draughts get() = game.kind == GameKind.Draughts

    /** Pieces captured by [by]: those on the starting board minus those left now. */
    fun taken(by: Side): List<Char> {
        val start = replay.positions.first().board
        val now = replay.last.board
        // Picks the pieces that by captures. In draughts this is the other colour's letter in
        // either case. In chess it is lowercase letters when by is White and uppercase when by is
        // Black.
        val mine: (Char) -> Boolean = { c ->
            c != '.' && if (draughts) c.lowercaseChar() == (if (by == Side.White) 'b' else 'w')
            else c.isUpperCase() == (by == Side.Black)
        }
        if (draughts) {
            // The floor at zero keeps the count from going negative: if there are more matching
            // pieces now than at the start, nothing is listed.
            val count = (start.count(mine) - now.count(mine)).coerceAtLeast(0)
            return List(count) { if (by == Side.White) 'b' else 'w' }
        }
        // Captured pieces are listed from queen down to pawn. Black's captures use the uppercase
        // letters as written; White's use their lowercase forms.
        val order = "QRBNP"
        val result = mutableListOf<Char>()
        for (k in order) {
            val c = if (by == Side.White) k.lowercaseChar() else k
            // A promotion can leave more queens than at the start, for example 1 then 2, which
            // would give -1 before the floor at zero.
            val count = (start.count { it == c } - now.count { it == c }).coerceAtLeast(0)
            repeat(count) { result.add(c) }
        }
        return result
    }

    fun resultTitle(): String {
        val e = end ?: return ""
        if (e.winner == null) return "Ничья"
        if (e.winner == me) return "Вы победили!"
        // A spectator sees the winner's name, or a colour word if there is no name, put in the
        // genitive.
        val name = if (me == null) Delegations.genitive(game.player(e.winner!!)?.name ?: if (e.winner == Side.White) "белых" else "чёрных")
            else Delegations.genitive(opponentName)
        return "Победа $name"
    }

    enum class Outcome { Won, Lost, Drawn }
    val outcome: Outcome? get() = end?.let {
        when {
            it.winner == null -> Outcome.Drawn
            it.winner == me -> Outcome.Won
            else -> Outcome.Lost
        }
    }
    val iResigned get() = end?.reason == "resign" && me != null && end?.winner == me!!.other

    fun resultLine(): String {
        val e = end ?: return ""
        // Turns a ply count into a move number: ply 5 gives (5+1)/2 = 3, and ply 0 is raised to 1.
        val move = (((game.result?.ply ?: replay.played.size) + 1) / 2).coerceAtLeast(1)
        return when (e.reason) {
            "resign" -> if (e.winner == me) "$opponentName сдаётся · $move-й ход" else "Вы сдались · $move-й ход"
            "checkmate" -> "Мат на $move-м ходу"
            "agreement" -> "По согласию · $move-й ход"
            "threefold" -> "Позиция повторилась трижды"
            "fifty" -> "50 ходов без взятий"
            "stalemate" -> "Пат · $move-й ход"
            "material" -> "Мата не поставить · $move-й ход"
            "no-pieces" -> "Не осталось шашек · $move-й ход"
            "kings-only" -> "15 ходов одними дамками"
            "no-moves" -> "Некуда ходить · $move-й ход"
            else -> "$move-й ход"
        }
    }

    fun myResult(): String? {
        val e = end ?: return null
        return when (e.winner) {
            null -> "Ничья"; me -> "Победа"; else -> "Поражение"
        }
    }
}
