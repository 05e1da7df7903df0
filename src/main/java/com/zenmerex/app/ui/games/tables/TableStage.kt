package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.min

/** Callback for opening a line. */
internal val LocalOpenLine = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Whether the current table ends in a card; provided by the game and read further down. */
internal val LocalEndInCard = compositionLocalOf { false }


/**
 * Lays [content] out on a fixed 412×827 stage and scales the whole stage to fit
 * the available width and height as one unit, never below a scale of 0.4.
 */
@Composable
fun StageBox(
    modifier: Modifier,
    content: @Composable BoxScope.(Stage) -> Unit,
) {
    BoxWithConstraints(modifier) {
        // Fits the 412×827 design into both limits. A 360×800 space gives min(0.874, 0.967) =
        // 0.874. Tiny spaces stop at 0.4, and the stage then overflows.
        val scale = min(maxWidth.value / 412f, maxHeight.value / 827f)
            .coerceAtLeast(0.4f)
        val fontScale = LocalDensity.current.fontScale
        // Width in stage units. When height limits the scale it exceeds 412: 412×413.5 scales by
        // 0.5 and gives 824.
        val stageWidth = maxWidth.value / scale
        // Keyed on every input so a new Stage is built only when scale, font scale or width
        // changes.
        val stage = remember(scale, fontScale, stageWidth) { Stage(scale, fontScale, stageWidth) }
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .size(stage.d(412f), stage.d(827f)),
        ) {
            content(stage)
        }
    }
}

/**
 * Places a child on the stage at absolute (x, y): the child's top-left lands here.
 */
fun Modifier.at(s: Stage, x: Float, y: Float): Modifier =
    offset(s.d(x), s.d(y))

/**
 * Places a child of size (w, h) whose box is centred on (x, y).
 */
fun Modifier.around(s: Stage, x: Float, y: Float, w: Float, h: Float): Modifier =
    offset(s.d(x - w / 2f), s.d(y - h / 2f)).size(s.d(w), s.d(h))

/**
 * Paints the table's backdrop: a flat colour for Casino and Modern, and lit felt
 * with a warm glow and a dark vignette for Lamp.
 */
fun Modifier.tableBackdrop(style: TableStyle, dark: Boolean, felt: Felt?): Modifier =
    drawBehind {
        when (style) {
            TableStyle.Casino -> drawRect(Color(if (dark) 0xFF101114 else 0xFFE9EBEE))
            TableStyle.Modern -> drawRect(Color(if (dark) 0xFF0B0C0E else 0xFFF2F3F1))
            TableStyle.Lamp -> {
                val whole = Rect(Offset.Zero, size)
                // With no felt given, Lamp falls back to Felt.Lamp.
                feltLight(felt ?: Felt.Lamp, whole, 0.5f, 0.56f, 0.85f, 0.48f, floatArrayOf(0f, 0.34f, 0.64f, 1f))
                glow(Color(0xFFFFF0BE).copy(alpha = if (dark) 0.18f else 0.24f), whole, 0.5f, 0.58f, 0.62f, 0.3f)

                val center = Offset(size.width / 2f, size.height * 0.56f)
                val radius = size.width * 1.2f
                // Squash the radial vignette vertically into an ellipse.
                val foreshorten = (size.height * 0.8f) / radius
                val drawn = drawContext.size
                drawContext.canvas.save()
                // The finally undoes the squash and puts back the size read before it, even if
                // drawing throws, so later drawing is unscaled.
                try {
                    drawContext.transform.scale(1f, foreshorten, center)
                    // The squash scales about the vignette centre, so the rect is pre-stretched to
                    // land exactly on the canvas. With height 800 and centre y 448 at a factor of
                    // 4/3, it starts at y 112 and is 600 tall, which maps back to 0..800.
                    drawRect(
                        Brush.radialGradient(
                            0.55f to Color.Transparent,
                            1f to Color.Black.copy(alpha = if (dark) 0.62f else 0.4f),
                            center = center,
                            radius = radius,
                        ),
                        topLeft = Offset(0f, center.y - center.y / foreshorten),
                        size = Size(size.width, size.height / foreshorten),
                    )
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = drawn
                }
            }
        }
    }

/** The seat head's ink for the given style, or null to keep the theme's. */
fun headInk(style: TableStyle, dark: Boolean): Color? = when (style) {
    // Only Lamp overrides the ink. Every other style returns null.
    TableStyle.Lamp -> if (dark) Color.White else Color(0xFF2B1E12)
    else -> null
}
