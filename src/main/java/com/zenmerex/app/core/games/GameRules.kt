/*
 * Rebuilds a chess or draughts game by replaying move ids from the start position against each
 * step's legal-move list. The state, the legal moves and a history of position keys advance
 * together. The replay stops at the first id that is not legal or comes after the game ended, and
 * reports the positions, the played moves, the next legal moves and the end result.
 */
package com.zenmerex.app.core.games

object GameRules {

    fun replay(kind: GameKind, ids: List<String>): Replay = when (kind) {
        GameKind.Chess -> chess(ids)
        GameKind.Draughts -> draughts(ids)
    }

    private fun chessMove(s: Chess.State, m: Chess.Move, text: String): GameMove = GameMove(
        id = Chess.uci(m),
        text = text,
        path = listOf(m.from, m.to),
        captured = when {
            // En passant removes the pawn one row away from the target square, eight indices in a
            // direction set by the side to move. For example, with 'w' to move and to = 43, the
            // captured square is 35.
            m.enPassant -> listOf(m.to - if (s.turn == 'w') 8 else -8)
            m.captured != null -> listOf(m.to)
            else -> emptyList()
        },
        promotion = m.promotion,
        check = text.endsWith('+') || text.endsWith('#'),
    )

    private fun chessPosition(s: Chess.State): GamePosition {
        val king = s.board.indexOf(if (s.turn == 'w') 'K' else 'k')
        return GamePosition(
            board = s.board,
            turn = Side.ofColor(s.turn)!!,
            check = if (Chess.inCheck(s) && king >= 0) king else null,
        )
    }

    private fun chess(ids: List<String>): Replay {
        var state = Chess.start()
        var legal = Chess.legal(state)
        val history = arrayListOf(Chess.key(state, legal))
        val game = arrayListOf(chessPosition(state))
        val moves = ArrayList<GameMove>()
        // Index of the first id that is illegal or played after the game ended.
        var corrupt: Int? = null
        for ((i, id) in ids.withIndex()) {
            val move = legal.firstOrNull { Chess.uci(it) == id }
            // The end is tested before the move is applied, so any id after a finished game marks
            // the replay broken.
            if (move == null || Chess.end(state, history, legal) != null) {
                corrupt = i
                break
            }
            val next = Chess.apply(state, move)
            val nextLegal = Chess.legal(next)
            // chessMove and san receive the pre-move state, which the en passant direction and the
            // notation need. The played move also gets the following state and its legal moves.
            moves += chessMove(state, move, Chess.san(state, move, legal, next to nextLegal))
            history += Chess.key(next, nextLegal)
            game += chessPosition(next)
            state = next
            legal = nextLegal
        }
        val end = Chess.end(state, history, legal)
        return Replay(
            kind = GameKind.Chess,
            positions = game,
            played = moves,
            moves = if (end != null) emptyList() else legal.map { m -> chessMove(state, m, Chess.san(state, m, legal)) },
            end = end?.let { GameEnd(Side.ofColor(it.winner), it.reason) },
            brokenAt = corrupt,
        )
    }

    private fun draughtsMove(m: Draughts.Move): GameMove =
        GameMove(id = Draughts.notation(m), text = Draughts.notation(m), path = m.path, captured = m.captured)

    private fun draughts(ids: List<String>): Replay {
        var state = Draughts.start()
        var legal = Draughts.legal(state)
        val history = arrayListOf(Draughts.key(state))
        // The first draughts position is hard-coded with White to move.
        val game = arrayListOf(GamePosition(state.board, Side.White))
        val moves = ArrayList<GameMove>()
        // Index of the first id that is illegal or played after the game ended.
        var corrupt: Int? = null
        for ((i, id) in ids.withIndex()) {
            val move = legal.firstOrNull { Draughts.notation(it) == id }
            if (move == null || Draughts.end(state, history, legal) != null) {
                corrupt = i
                break
            }
            moves += draughtsMove(move)
            state = Draughts.apply(state, move)
            legal = Draughts.legal(state)
            history += Draughts.key(state)
            game += GamePosition(state.board, Side.ofColor(state.turn)!!)
        }
        val end = Draughts.end(state, history, legal)
        return Replay(
            kind = GameKind.Draughts,
            positions = game,
            played = moves,
            moves = if (end != null) emptyList() else legal.map { m -> draughtsMove(m) },
            end = end?.let { GameEnd(Side.ofColor(it.winner), it.reason) },
            brokenAt = corrupt,
        )
    }
}
