package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/** One attack/defense spot: where the attack card sits, and (optionally) its defense card. */
class SpotD(
    val attackCenter: Offset,
    val attackW: Float,
    val defendCenter: Offset,
    val defendW: Float,
    val defendRot: Float,
    /** Центр, куда летит БИТАЯ карта (стопка бито). */
    val discard: Offset,
    val single: Boolean = false
)

class LayoutD(
    val spots: List<SpotD>,
    val trumpC: Offset, val trumpW: Float,
    val discC: Offset, val discW: Float,
    val deckC: Offset, val deckW: Float, val deckH: Float,
    val boardH: Float,
    val rowTopY: Float, val padEndDp: Float, val single: Boolean
)
