/*
 * Holds fixed sample positions, built once on first access: three draughts boards from
 * space-separated square lists and three chess boards from FEN piece placement.
 */
package com.zenmerex.app.ui.games

object BoardPictures {
    val draughtsStart = draughtsBoard(
        white = "a1 c1 e1 g1 b2 d2 f2 h2 a3 c3 e3 g3",
        black = "b8 d8 f8 h8 a7 c7 e7 g7 b6 d6 f6 h6",
    )
    val draughtsMove = draughtsBoard(
        white = "a1 c1 e1 b2 d2 h2 a3 c3 e3 h4",
        black = "d8 f8 a7 c7 e7 b6 d6 h6 d4 f6",
    )
    /**
     * Only this position passes whiteKings, placing a white king on d4.
     */
    val draughtsPast = draughtsBoard(
        white = "c1 e1 b2 a3", black = "b8 d8 f8 e7 g7 b6 h6", whiteKings = "d4",
    )

    val chessStart = fenBoard("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
    val chessSicilian = fenBoard("rnbq1rk1/1p2bppp/p2p1n2/4p3/4P3/1NN5/PPP1BPPP/R1BQ1RK1")
    val chessDraw = fenBoard("3r2k1/pp3ppp/8/8/8/8/PP3PPP/3R2K1")
}
