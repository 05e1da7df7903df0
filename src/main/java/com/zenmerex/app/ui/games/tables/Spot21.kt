package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/**
 * cardAt needs per above zero, else the integer % and / throw. With per 4, i 5 lands in column 1,
 * row 1: rowX + gap + rw, rowY + 1.40·rw + lgap.
 */
class Spot21(
    val face: Offset,
    val faceSize: Float,
    /** Where this seat lays its cards. */
    val fan: Offset?,
    val fanW: Float,
    /** The first card of the BORNE rows. */
    val rowX: Float,
    val rowY: Float,
    val rw: Float,
    val per: Int,
    val gap: Float,
    val lgap: Float,
    val tot: Offset,
    val totSize: Float,
    val bubble: Offset,
    /** Above the seat (own side) or below it (across). */
    val bubbleAbove: Boolean = false,
    val bubbleRight: Boolean = false,
) {
    /** The screen point of the `i`th BORNE rendered card: [per] cards to a
     *  row, each next row lower. */
    fun cardAt(i: Int): Offset = Offset(
        rowX + (i % per) * (gap + rw),
        rowY + (i / per) * (rw * 1.40f + lgap),
    )

}
