// Stand-in for krop (com.attafitamim.krop, not served here for Android): the members the app's avatar crop calls.
package com.attafitamim.krop.core.crop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntSize
import com.attafitamim.krop.core.images.ImgSrc
import com.attafitamim.krop.core.utils.affine
import com.attafitamim.krop.core.utils.inverse
import com.attafitamim.krop.core.utils.times
import kotlin.math.roundToInt

/** A turn by [angleDeg] (a multiple of 90) and a flip ([scale] -1 on an axis), about the image centre. */
data class ImgTransform(val angleDeg: Int = 0, val scale: Offset = Offset(1f, 1f))

/** The transform as a map from image pixels to transformed-image pixels. */
fun ImgTransform.asMatrix(size: IntSize): Matrix {
    val cx = size.width / 2f
    val cy = size.height / 2f
    val (cos, sin) = when (((angleDeg % 360) + 360) % 360) { 90 -> 0f to 1f; 180 -> -1f to 0f; 270 -> 0f to -1f; else -> 1f to 0f }
    val a = cos * scale.x; val b = sin * scale.x; val c = -sin * scale.y; val d = cos * scale.y
    return affine(a, b, c, d, cx - a * cx - c * cy, cy - b * cx - d * cy)
}

/** The image's bounds after [transform]. */
fun getTransformedImageRect(transform: ImgTransform, size: IntSize): Rect =
    transform.asMatrix(size).map(Rect(0f, 0f, size.width.toFloat(), size.height.toFloat()))

/** What is being cropped, how it is turned, and the region (in transformed-image pixels) to keep. */
class CropState internal constructor(val src: ImgSrc) {
    var transform: ImgTransform by mutableStateOf(ImgTransform())
    var region: Rect by mutableStateOf(Rect(Offset.Zero, src.size.let { androidx.compose.ui.geometry.Size(it.width.toFloat(), it.height.toFloat()) }))
    var aspectLock: Boolean by mutableStateOf(false)
    var shape: CropShape by mutableStateOf(CropShape { androidx.compose.ui.graphics.Path().apply { addRect(it) } })
    var clipResultToShape: Boolean = true

    /** The whole transformed image. */
    val defaultRegion: Rect get() = getTransformedImageRect(transform, src.size)

    /** Takes [style]'s first shape and aspect, and the largest centred region of that aspect. */
    fun setInitialState(style: CropperStyle) {
        style.shapes.firstOrNull()?.let { shape = it }
        val image = defaultRegion
        val aspect = style.aspects.firstOrNull()
        region = if (aspect == null) image else {
            val ratio = aspect.x.toFloat() / aspect.y
            val w = minOf(image.width, image.height * ratio)
            Rect(Offset(image.center.x - w / 2, image.center.y - w / ratio / 2), androidx.compose.ui.geometry.Size(w, w / ratio))
        }
        aspectLock = aspect != null
    }

    /** Changes the transform and carries the region along with the image. */
    internal fun retransform(next: ImgTransform) {
        val back = transform.asMatrix(src.size).inverse()
        val moved = (back * next.asMatrix(src.size)).map(region)
        transform = next
        region = moved
    }
}

fun cropState(src: ImgSrc) = CropState(src)

fun CropState.rotRight() = retransform(transform.copy(angleDeg = (transform.angleDeg + 90) % 360))

fun CropState.flipHorizontal() = retransform(transform.copy(scale = Offset(-transform.scale.x, transform.scale.y)))

/**
 * The cropped image: the region of the transformed image, scaled down to fit [maxSize] when it
 * is larger, cut to the shape when [CropState.clipResultToShape]. Null for an empty region.
 */
suspend fun CropState.createResult(maxSize: IntSize?): ImageBitmap? {
    val r = region
    if (r.width < 1f || r.height < 1f) return null
    val fit = maxSize?.let { minOf(1f, it.width / r.width, it.height / r.height) } ?: 1f
    val w = (r.width * fit).roundToInt().coerceAtLeast(1)
    val h = (r.height * fit).roundToInt().coerceAtLeast(1)
    val out = ImageBitmap(w, h)
    val canvas = Canvas(out)
    if (clipResultToShape) canvas.clipPath(shape.asPath(Rect(0f, 0f, w.toFloat(), h.toFloat())))
    canvas.concat(transform.asMatrix(src.size) * affine(w / r.width, 0f, 0f, h / r.height, -r.left * w / r.width, -r.top * h / r.height))
    canvas.drawImage(src.open(), Offset.Zero, Paint())
    return out
}

/** A handle being dragged: which one, where the drag began, and the region then. */
class DragHandle(val handle: Offset, val initialPos: Offset, val initialRegion: Rect)

/** The handle of [handles] (places in [region]) nearest [pos], if within √[tolerance2]. */
fun findHandle(handles: List<Offset>, region: Rect, pos: Offset, tolerance2: Float): Offset? =
    handles.map { it to (region.topLeft + Offset(it.x * region.width, it.y * region.height) - pos).getDistanceSquared() }
        .filter { it.second <= tolerance2 }.minByOrNull { it.second }?.first
