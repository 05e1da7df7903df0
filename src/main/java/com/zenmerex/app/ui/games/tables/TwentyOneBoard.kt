/*
 * Returns fixed design-pixel spot positions for a twenty-one table, chosen by table style and seat
 * count and bundled into a Layout21. Counts of two or fewer, including zero or negative, get a
 * single dealer spot. Larger counts get two or three seat spots placed around a centre point near
 * x 206. Both cases also return a spot anchored below the canvas.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

private val TILTS = floatArrayOf(-1.6f, 1.2f, -0.6f, 1.8f, -1.1f, 0.8f, -1.4f, 1.0f, -0.4f)

/** Builds the spot layout for a table style and a seat count; everything is measured in design px. */
internal fun layout21(style: TableStyle, count: Int): Layout21 {
    // Lamp is 10 px larger in each dimension before the shared 62 px margin is removed, giving 612
    // by 512 against 602 by 502.
    val dw = (if (style == TableStyle.Lamp) 674f else 664f) - 62f
    val dh = (if (style == TableStyle.Lamp) 574f else 564f) - 62f
    val patternW = 46f
    return if (count <= 2) {
        val pw = if (style == TableStyle.Lamp) 42f else patternW
        // Centres five pattern widths plus 24 px on x 206, then shifts 22 px left; with pw 46 this
        // is 206 - 127 - 22 = 57, and with Lamp's 42 it is 67.
        val dealerLeft = 206f - (5f * pw + 24f) / 2f - 22f
        val dealerTop = if (style == TableStyle.Lamp) 204f else 134f
        val offscreenTop = if (style == TableStyle.Lamp) 438f else 382f
        val dealer = when (style) {
            // Every style shares dealerLeft and dealerTop, and keeps the right-hand point 32 px
            // below that row.
            TableStyle.Lamp -> Spot21(Offset(206f, 62f), 92f, Offset(206f, 164f), 18f,
                dealerLeft, dealerTop, pw, 5, 6f, 8f, Offset(352f, dealerTop + 32f), 50f, Offset(266f, 40f))
            TableStyle.Casino -> Spot21(Offset(206f, 22f), 58f, Offset(206f, 100f), 22f,
                dealerLeft, dealerTop, pw, 5, 6f, 8f, Offset(352f, dealerTop + 32f), 50f, Offset(252f, 4f))
            TableStyle.Modern -> Spot21(Offset(206f, 22f), 50f, Offset(206f, 94f), 22f,
                dealerLeft, dealerTop, pw, 5, 6f, 8f, Offset(352f, dealerTop + 32f), 50f, Offset(252f, 4f))
        }
        // Anchored below the visible canvas.
        val offscreen = Spot21(Offset(206f, 900f), 0f, null, 0f, dealerLeft, offscreenTop, pw, 5, 6f, 8f, Offset(352f, offscreenTop + 32f), 50f, Offset.Zero)
        Layout21(offscreen, listOf(dealer), if (style == TableStyle.Lamp) Offset(70f, 354f) else Offset(78f, 307f), 40f, true, dw, dh, style != TableStyle.Lamp)
    } else {
        val stageH = when (style) {
            TableStyle.Casino -> 58f
            TableStyle.Modern -> 50f
            TableStyle.Lamp -> 64f
        }
        val top = Spot21(Offset(206f, 22f), stageH, Offset(206f, 98f), 20f, 123f, 124f, 30f, 5, 4f, 5f, Offset(318f, 144f), 38f, Offset(252f, 4f))
        val left = Spot21(Offset(46f, 198f), stageH, null, 0f, 34f, 258f, 28f, 3, 4f, 4f, Offset(152f, 280f), 38f, Offset(8f, 112f), true)
        val right = Spot21(Offset(366f, 198f), stageH, null, 0f, 286f, 258f, 28f, 3, 4f, 4f, Offset(260f, 280f), 38f, Offset(404f, 112f), true, true)
        // Anchored below the visible canvas.
        val offscreen = Spot21(Offset(206f, 900f), 0f, null, 0f, 57f, 412f, 46f, 5, 6f, 8f, Offset(352f, 444f), 50f, Offset.Zero)
        // A count of three drops the top spot, and any count of four or more yields the same three
        // spots.
        val otherSeats = if (count == 3) listOf(left, right) else listOf(left, top, right)
        Layout21(offscreen, otherSeats, Offset(206f, 296f), 30f, false, dw, dh, false)
    }
}
