// Stand-in for krop (com.attafitamim.krop, not served here for Android): the members the app's avatar crop calls.
package com.attafitamim.krop.core.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.attafitamim.krop.core.utils.WheelZoomConfig

/** A width-to-height ratio a crop may keep. */
class AspectRatio(val x: Int, val y: Int)

/** The outline a crop is cut to. */
fun interface CropShape {
    fun asPath(rect: Rect): Path
}

val circleCropShape = CropShape { rect -> Path().apply { addOval(rect) } }

/** Lines across the crop frame, [count] each way. */
class CropperStyleGuidelines(val count: Int)

/** How a cropper looks and what it allows. */
interface CropperStyle {
    val touchRad: Dp
    val guidelines: CropperStyleGuidelines?
    val shapes: List<CropShape>
    val aspects: List<AspectRatio>
    val autoZoom: Boolean
    val wheelZoomConfig: WheelZoomConfig
    val overlayColor: Color

    /** The drag handles, each its place in the frame (0..1 on each axis). */
    val handles: List<Offset>

    /** Draws the crop frame around [region]. */
    fun DrawScope.drawCropRect(region: Rect)
}

fun cropperStyle(
    touchRad: Dp = 20.dp,
    guidelines: CropperStyleGuidelines? = CropperStyleGuidelines(2),
    secondaryHandles: Boolean = true,
    shapes: List<CropShape> = listOf(CropShape { Path().apply { addRect(it) } }),
    aspects: List<AspectRatio> = emptyList(),
    autoZoom: Boolean = true,
    wheelZoomConfig: WheelZoomConfig,
    overlayColor: Color = Color.Black.copy(alpha = 0.5f),
): CropperStyle = object : CropperStyle {
    override val touchRad = touchRad
    override val guidelines = guidelines
    override val shapes = shapes
    override val aspects = aspects
    override val autoZoom = autoZoom
    override val wheelZoomConfig = wheelZoomConfig
    override val overlayColor = overlayColor
    override val handles = listOf(Offset(0f, 0f), Offset(1f, 0f), Offset(1f, 1f), Offset(0f, 1f)) +
        if (secondaryHandles) listOf(Offset(.5f, 0f), Offset(1f, .5f), Offset(.5f, 1f), Offset(0f, .5f)) else emptyList()

    override fun DrawScope.drawCropRect(region: Rect) {
        drawRect(Color.White, region.topLeft, region.size, style = Stroke(1.dp.toPx()))
        val n = guidelines?.count ?: return
        for (i in 1..n) {
            val x = region.left + region.width * i / (n + 1)
            val y = region.top + region.height * i / (n + 1)
            drawLine(Color.White.copy(alpha = .7f), Offset(x, region.top), Offset(x, region.bottom))
            drawLine(Color.White.copy(alpha = .7f), Offset(region.left, y), Offset(region.right, y))
        }
    }
}
