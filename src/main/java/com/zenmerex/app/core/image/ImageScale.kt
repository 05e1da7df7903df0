package com.zenmerex.app.core.image

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Scales and crops a bitmap held as an ARGB plane in [Pixels]. Nothing here touches a platform API.
 *
 * The filter is area-weighted (each destination pixel takes the weighted mean of the source pixels
 * it covers), not bilinear.
 */
object ImageScale {

    /**
     * Shrinks [src] to [width]x[height], each clamped to 1..the source's size, so the image is never
     * enlarged. Returns [src] itself when nothing changes.
     */
    fun downscale(src: Pixels, width: Int, height: Int): Pixels {
        val toW = width.coerceIn(1, src.width)
        val toH = height.coerceIn(1, src.height)
        if (toW == src.width && toH == src.height) return src

        val xSpans = spans(src.width, toW)
        val ySpans = spans(src.height, toH)
        val argb = src.argb

        // Two passes: horizontal averaging collapses the source to [toW x srcH] first, then the
        // vertical pass collapses that to [toW x toH].
        //
        // The horizontal pass accumulates premultiplied colour, so fully transparent pixels give
        // no weight to the colour and cannot bleed a fringe into the edge of the art.
        //
        // Storage: 4 floats per intermediate pixel, interleaved [A, R*A, G*A, B*A].
        val temp = FloatArray(src.height * toW * 4)
        for (py in 0 until src.height) {
            val tp = py * toW * 4
            val sp = py * src.width
            for (dx in 0 until toW) {
                var a = 0f; var r = 0f; var g = 0f; var b = 0f
                val span = xSpans[dx]
                for (k in span.weights.indices) {
                    val px = argb[sp + span.first + k]
                    val wt = span.weights[k]
                    // ushr keeps alpha in 0..255 instead of going negative above 127; the colour
                    // sums below are weighted by this alpha.
                    val pa = (px ushr 24) * wt
                    a += pa
                    r += pa * ((px shr 16) and 255)
                    g += pa * ((px shr 8) and 255)
                    b += pa * (px and 255)
                }
                temp[tp + dx * 4] = a
                temp[tp + dx * 4 + 1] = r
                temp[tp + dx * 4 + 2] = g
                temp[tp + dx * 4 + 3] = b
            }
        }

        val out = IntArray(toW * toH)
        for (dy in 0 until toH) {
            val span = ySpans[dy]
            val dp = dy * toW
            for (dx in 0 until toW) {
                var a = 0f; var r = 0f; var g = 0f; var b = 0f
                for (k in span.weights.indices) {
                    // Row first + k, column dx, in the interleaved intermediate.
                    val tp = ((span.first + k) * toW + dx) * 4
                    val wt = span.weights[k]
                    a += temp[tp] * wt
                    r += temp[tp + 1] * wt
                    g += temp[tp + 2] * wt
                    b += temp[tp + 3] * wt
                }
                // Un-premultiply. A transparent footprint keeps no colour — there is none worth
                // keeping — so the pixel comes out as 0 instead of dividing by an alpha near zero
                // and producing garbage.
                out[dp + dx] = if (a < 0.5f) {
                    0
                } else {
                    (channel(a) shl 24) or
                        (channel(r / a) shl 16) or
                        (channel(g / a) shl 8) or
                        channel(b / a)
                }
            }
        }
        return Pixels(toW, toH, out)
    }

    /** Crops the centred [w]x[h] window of [src], each side clamped to 1..the source's size. */
    fun crop(src: Pixels, w: Int, h: Int): Pixels {
        val toW = w.coerceIn(1, src.width)
        val toH = h.coerceIn(1, src.height)
        if (toW == src.width && toH == src.height) return src
        // An odd leftover goes to the right or bottom: cropping width 5 to 2 starts at column 1.
        val x0 = (src.width - toW) / 2
        val y0 = (src.height - toH) / 2
        val out = IntArray(toW * toH)
        for (row in 0 until toH) {
            src.argb.copyInto(out, row * toW, (y0 + row) * src.width + x0, (y0 + row) * src.width + x0 + toW)
        }
        return Pixels(toW, toH, out)
    }

    private class Span(val first: Int, val weights: FloatArray)

    /**
     * For each of [to] destination columns (or rows) over [from] source pixels, the run of source
     * pixels it covers and how much of each lands on the destination.
     */
    private fun spans(from: Int, to: Int): Array<Span> {
        /**
         * Source pixels per destination pixel. For 5 → 2, scale is 2.5 and destination 0 covers
         * source [0, 2.5).
         */
        val scale = from.toDouble() / to
        return Array(to) { d ->
            val start = d * scale
            val end = min(from.toDouble(), (d + 1) * scale)
            val first = start.toInt()
            // ceil(end) - 1 keeps a span that ends exactly on a pixel boundary from taking the
            // next pixel; the min stops the last span rounding past the edge.
            val last = min(from - 1, ceil(end).toInt() - 1)
            val weights = FloatArray(last - first + 1) { i ->
                val s = (first + i).toDouble()
                // Dividing by scale makes each span's weights sum to 1: for 5 → 2, destination 0
                // gets 0.4, 0.4 and 0.2.
                val overlap = min(end, s + 1) - maxOf(start, s)
                (overlap / scale).toFloat()
            }
            Span(first, weights)
        }
    }

    /** A 0..255 channel rounded to nearest and clamped, so a rounding overshoot cannot brighten or darken past black/white. */
    private fun channel(v: Float): Int = v.roundToInt().coerceIn(0, 255)
}
