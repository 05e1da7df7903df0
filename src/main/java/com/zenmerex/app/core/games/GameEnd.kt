package com.zenmerex.app.core.games

/** Итог партии: победитель и причина. */
data class GameEnd(val winner: Side?, val reason: String)
