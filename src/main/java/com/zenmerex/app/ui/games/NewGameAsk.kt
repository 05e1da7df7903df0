package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.ui.games.tables.TableDraft

/**
 * What the new-game flow is asking, threaded end to end.
 */
data class NewGameAsk(
    val kind: GameKind = GameKind.Chess,
    val assistant: String? = null,
    val side: Side? = null,
    val table: TableRules.Kind? = null,
    val draft: TableDraft? = null,
    val again: String? = null,
)
