package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/** The zoomable image's largest scale over its fit size (the viewer's picture stops at the same 6×). */
internal const val ZOOM_MAX = 6f

/**
 * The size the image takes at scale 1 in a box of [size]: the picture turned by [turn] quarter
 * turns (an odd turn swaps its sides), fitted whole into the box.
 */
internal fun zoomableImageFitted(turn: Int, bitmap: ImageBitmap, size: IntSize): Size {
    val odd = turn % 2 != 0
    val w = (if (odd) bitmap.height else bitmap.width).coerceAtLeast(1).toFloat()
    val h = (if (odd) bitmap.width else bitmap.height).coerceAtLeast(1).toFloat()
    val k = min(size.width / w, size.height / h)
    return Size(w * k, h * k)
}

/**
 * Sets the scale to [target] (kept within 1 and [ZOOM_MAX]) so the image point under [from]
 * lands under [to]. The offset moves the image's centre from the box's centre and is kept so no
 * gap opens at an edge of an image larger than the box; at fit it is zero. [onZoom] hears
 * whether the image is zoomed in.
 */
internal fun zoomTo(
    onZoom: (Boolean) -> Unit,
    offsetState: MutableState<Offset>,
    scale: MutableFloatState,
    turn: Int,
    bitmap: ImageBitmap,
    size: IntSize,
    target: Float,
    from: Offset,
    to: Offset = from,
) {
    val was = scale.floatValue
    val next = target.coerceIn(1f, ZOOM_MAX)
    val box = Offset(size.width / 2f, size.height / 2f)
    val centre = box + offsetState.value
    // The image point under [from], in units of the image at scale 1, kept under [to].
    val moved = to - (from - centre) * (next / was) - box
    val fit = zoomableImageFitted(turn, bitmap, size)
    val spanX = max(0f, (fit.width * next - size.width) / 2f)
    val spanY = max(0f, (fit.height * next - size.height) / 2f)
    offsetState.value = if (next == 1f) Offset.Zero else Offset(moved.x.coerceIn(-spanX, spanX), moved.y.coerceIn(-spanY, spanY))
    scale.floatValue = next
    onZoom(next > 1f)
}
