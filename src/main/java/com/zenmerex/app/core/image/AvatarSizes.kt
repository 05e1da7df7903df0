package com.zenmerex.app.core.image

import kotlin.math.ceil
import kotlin.math.roundToInt

/** A face snaps to one of these pixel sizes, so views ask for the same handful of sizes instead of
 *  one per slightly different size. */
object AvatarSizes {
    /**
     * Must stay ascending, since pick takes the first step at least as large as the request.
     */
    val STEPS = intArrayOf(24, 32, 40, 48, 64, 96, 128, 192, 256)

    /** The smallest step that still draws at least [px]; an over-large request takes the biggest. */
    fun pick(px: Int): Int = STEPS.firstOrNull { it >= px } ?: STEPS.last()

    /** [dp] scaled to device pixels for the snap, with float error shaved off before rounding up. */
    fun side(dp: Float, density: Float): Int = pick(ceil(dp * density - 0.01f).toInt().coerceAtLeast(1))

    /** [dp] scaled to its device-pixel size, unsnapped. */
    fun exact(dp: Float, density: Float): Int = (dp * density).roundToInt().coerceAtLeast(1)

    /** Crops [src] to a square and scales it down to a [side] face. */
    fun face(src: Pixels, side: Int): Pixels {
        // The square's side is the shorter edge, so 300x200 is cropped to 200x200 before scaling.
        val s = minOf(src.width, src.height)
        return ImageScale.downscale(ImageScale.crop(src, s, s), side, side)
    }
}
