/*
 * Puts a board game view and a table view behind one interface that gives a sort time and whether
 * it is the user's turn.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableView

sealed interface Going {

    /**
     * In both cases the time comes from the result when one exists; otherwise it is updatedAt.
     */
    val at: Long
    val myTurn: Boolean

    class Board(val v: GameView) : Going {
        override val at: Long
            get() = v.game.result?.at ?: v.game.updatedAt
        override val myTurn: Boolean
            get() = v.myTurn
    }

    class Table(val v: TableView) : Going {
        override val at: Long
            get() = v.table.result?.at ?: v.table.updatedAt
        override val myTurn: Boolean
            get() = v.myTurn
    }
}
