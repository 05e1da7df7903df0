package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One game screen, measured on the content grid: [k] turns content dp into
 * screen dp, and [room] is the screen's width in dp.
 */
class Stage(val k: Float, private val fontScale: Float, val room: Float = W) {

    /** Whether the room is wide enough to be used as such. */
    val wide get() = room >= 560f

    /** Content dp → screen dp. */
    fun d(v: Float) = (v * k).dp

    /**
     * Same scaling as the Float form, once the Int is widened.
     */
    fun d(v: Int) = d(v.toFloat())

    /**
     * A bar's width on THIS screen: on a wide screen [computer] screen dp,
     * else [phone].
     */
    fun barWidth(phone: Float, computer: Float = 540f) =
        if (wide) computer / k else phone

    /** Content sp → screen sp; divides the font-scale out. */
    fun sp(v: Float) = (v * k / fontScale).sp

    /** Where a bar of width [w] sits: centred on the content grid. */
    fun barX(w: Float): Float = (W - w) / 2f

    /**
     * room defaults to W (412), below the 560 cut, so such a Stage is never wide. barX centres on
     * W: a 300-wide bar sits at x 56.
     */
    companion object {
        // One content grid for every screen: 412 × 827.
        const val W = 412f
        const val H = 827f
    }
}
