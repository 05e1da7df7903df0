/*
 * Places one other seat's face, fan and bubble on the deberets board.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

class SpotD(
    val face: Offset,
    val size: Float,
    val fan: Offset,
    val fanW: Float,
    val fanAngle: Float,
    val bubble: Offset,
    val bubbleRight: Boolean = false,
)
