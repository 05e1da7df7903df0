// Stand-in for krop (com.attafitamim.krop, not served here for Android): the members the app's avatar crop calls.
package com.attafitamim.krop.core.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.unit.IntSize
import kotlin.math.sqrt

/** The 2-D affine map x' = a·x + c·y + tx, y' = b·x + d·y + ty as a Compose matrix. */
internal fun affine(a: Float, b: Float, c: Float, d: Float, tx: Float, ty: Float) = Matrix().apply {
    values[Matrix.ScaleX] = a; values[Matrix.SkewY] = b; values[Matrix.SkewX] = c
    values[Matrix.ScaleY] = d; values[Matrix.TranslateX] = tx; values[Matrix.TranslateY] = ty
}

/** The map back. */
internal fun Matrix.inverse() = Matrix(values.copyOf()).apply { invert() }

/** This map, then [other]. */
operator fun Matrix.times(other: Matrix): Matrix {
    val (a1, b1, c1, d1) = listOf(values[Matrix.ScaleX], values[Matrix.SkewY], values[Matrix.SkewX], values[Matrix.ScaleY])
    val (a2, b2, c2, d2) = listOf(other.values[Matrix.ScaleX], other.values[Matrix.SkewY], other.values[Matrix.SkewX], other.values[Matrix.ScaleY])
    val tx1 = values[Matrix.TranslateX]; val ty1 = values[Matrix.TranslateY]
    return affine(
        a2 * a1 + c2 * b1, b2 * a1 + d2 * b1, a2 * c1 + c2 * d1, b2 * c1 + d2 * d1,
        a2 * tx1 + c2 * ty1 + other.values[Matrix.TranslateX], b2 * tx1 + d2 * ty1 + other.values[Matrix.TranslateY],
    )
}

/** How far a crop may zoom: its region never gets smaller than [minCropSize] image pixels. */
class ZoomLimits(src: IntSize, frame: IntSize, factor: Float) {
    val minCropSize: Float = maxOf(1f, minOf(src.width, src.height) / factor)
    internal val maxScale: Float = maxOf(1, minOf(frame.width, frame.height)) / minCropSize
}

/** The view of an image in a frame: [matrix] maps image pixels to frame pixels. */
class ViewMat internal constructor() {
    var matrix: Matrix by mutableStateOf(Matrix())
        private set
    val invMatrix: Matrix get() = matrix.inverse()
    val scale: Float get() = matrix.values.let { sqrt(it[Matrix.ScaleX] * it[Matrix.ScaleX] + it[Matrix.SkewY] * it[Matrix.SkewY]) }
    private var originalScale = 0f
    private var zoomCenter = Offset.Zero

    /** Moves and scales the view so that [src] (in frame pixels) fills [dst], centred. */
    fun snapFit(src: Rect, dst: Rect) {
        if (src.width <= 0f || src.height <= 0f) return
        val s = minOf(dst.width / src.width, dst.height / src.height)
        matrix = matrix * affine(s, 0f, 0f, s, dst.center.x - s * src.center.x, dst.center.y - s * src.center.y)
    }

    /** Records the scale at which the image [region] fits [dst]: zooming out stops there. */
    fun setOriginalScale(region: Rect, dst: Rect) {
        if (region.width > 0f && region.height > 0f) originalScale = minOf(dst.width / region.width, dst.height / region.height)
    }

    fun zoomStart(center: Offset) { zoomCenter = center }

    /** Scales the view by [by] about [center] (frame pixels), kept within [limits]. */
    fun zoom(center: Offset, by: Float, limits: ZoomLimits) {
        val target = (scale * by).coerceIn(minOf(originalScale, limits.maxScale), limits.maxScale)
        val s = if (scale > 0f) target / scale else 1f
        matrix = matrix * affine(s, 0f, 0f, s, center.x * (1 - s), center.y * (1 - s))
    }
}

fun viewMat() = ViewMat()

/** The rect moved by a drag of [handle] (its place in the rect, 0..1 on each axis) by [delta], at least [minSize] wide and high. */
fun Rect.resize(handle: Offset, delta: Offset, minSize: Float): Rect {
    var (l, t, r, b) = listOf(left, top, right, bottom)
    if (handle.x == 0f) l = minOf(l + delta.x, r - minSize) else if (handle.x == 1f) r = maxOf(r + delta.x, l + minSize)
    if (handle.y == 0f) t = minOf(t + delta.y, b - minSize) else if (handle.y == 1f) b = maxOf(b + delta.y, t + minSize)
    return Rect(l, t, r, b)
}

/** This rect brought to [ref]'s aspect, its larger side kept, anchored at the edges it shares with [ref]. */
fun Rect.keepAspect(ref: Rect): Rect {
    val aspect = ref.width / ref.height
    val w = maxOf(width, height * aspect)
    val h = w / aspect
    val l = if (left == ref.left) left else right - w
    val t = if (top == ref.top) top else bottom - h
    return Rect(l, t, l + w, t + h)
}

/** Which wheel events zoom. */
enum class WheelZoomTrigger { Any }

class WheelZoomConfig(val enabled: Boolean, val trigger: WheelZoomTrigger)

fun wheelZoomConfig(enabled: Boolean, trigger: WheelZoomTrigger) = WheelZoomConfig(enabled, trigger)
