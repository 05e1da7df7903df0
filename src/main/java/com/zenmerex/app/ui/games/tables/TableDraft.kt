package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableRules

/**
 * Settings for a table before it is created: the game, the number of seats,
 * the assistants and the rule options.
 */
data class TableDraft(
    val kind: TableRules.Kind = TableRules.Kind.TwentyOne,
    val seats: Int = 2,
    val assistants: List<String> = emptyList(),
    val setsToWin: Int = 3,
    /** Null for an untimed game. */
    val timer: Int? = null,
    val mode: String = "throw",
    val deck: Int = 36,
    /** Who may throw in; "all" by default. */
    val throwIn: String = "all",
) {
    companion object {
        /**
         * A compile-time constant, so its value is copied into each use site; changing it means
         * recompiling every caller.
         */
        const val FRIEND = "@friend"
    }
}
