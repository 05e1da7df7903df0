/*
 * Draws retro screen effects and a frame around an assistant portrait, and shows its speech text.
 * drawPortraitScreen paints the node's content, then stacks scanlines, an optional moving scan
 * band, a vignette and snow on top. It reads animated values from State and Animatable objects
 * that the caller owns. drawPortraitFrame delegates the edge and corner brackets, picking their
 * colors from the Presence and the theme.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.floatingGlass
import com.zenmerex.app.ui.theme.AppTokens

@Composable
private fun CommPortraitRail(
    special: (@Composable ColumnScope.() -> Unit)?,
    muted: Boolean,
    single: Boolean,
) {
    // Shown only when a rail is given and it isn't muted.
    if (special != null && !muted) {
        UnitRail(single, special)
    }
}

private fun ContentDrawScope.drawPortraitScreen(
    dark: Boolean,
    frozen: Boolean,
    scanning: Boolean,
    snowing: Boolean,
    snowLive: Boolean,
    snowFade: Animatable<Float, AnimationVector1D>,
    scan: State<Float>,
    snowAmount: State<Float>,
) {
    // Content is drawn first so that every effect below paints over it; moving this call to the
    // end would cover the effects.
    drawContent()

    // Scanlines
    val step = 3.dp.toPx()
    val line = if (dark) Color.Black.copy(alpha = 0.17f) else Color(0xFF141846).copy(alpha = 0.06f)
    // Lines repeat every 3dp from the top; at density 2 the step is 6px, so a 300px-tall area gets
    // 50 lines at y = 0, 6, ..., 294.
    var y = 0f
    while (y < size.height) {
        drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        y += step
    }

    // Moving scan band
    if (!frozen && scanning) {
        val band = size.height * 0.26f
        // As scan goes from 0 to 1, the top edge runs from -band to height, so the band enters
        // fully above and leaves fully below; height 100 gives band 26, and top is -26, 37 and 100
        // at scan 0, 0.5 and 1.
        val top = scan.value * (size.height + band) - band
        drawRect(
            Brush.verticalGradient(
                0f to Color.Transparent,
                0.7f to Color.White.copy(alpha = if (dark) 0.06f else 0.1f),
                0.94f to Color.White.copy(alpha = if (dark) 0.22f else 0.3f),
                1f to Color.Transparent,
                startY = top,
                endY = top + band,
            ),
            topLeft = Offset(0f, top),
            size = Size(size.width, band),
        )
    }

    // Vignette
    drawRect(
        Brush.radialGradient(
            0.62f to Color.Transparent,
            1f to if (dark) Color.Black.copy(alpha = 0.45f) else Color(0xFF0C1030).copy(alpha = 0.16f),
            center = center,
            radius = size.minDimension * 0.75f,
        ),
    )

    if (snowing) {
        // While snowing, the animated amount is used only when snowLive is set; otherwise a steady
        // 0.5 is drawn.
        snow(if (snowLive) snowAmount.value else 0.5f, false)
        // Bright horizontal tear lines: height fraction, thickness in dp, alpha.
        for ((at, thickness, alpha) in listOf(
            Triple(0.31f, 2f, 0.75f),
            Triple(0.55f, 1f, 0.6f),
            Triple(0.74f, 3f, 0.35f),
        )) {
            // Each tear starts at its height fraction; on a 200px-tall area the first sits at y
            // 62.
            drawRect(
                Color.White.copy(alpha = alpha),
                topLeft = Offset(0f, size.height * at),
                size = Size(size.width, thickness.dp.toPx()),
            )
        }
    } else if (snowFade.value > 0f) {
        // After snowing stops, snow keeps drawing at the fading amount until snowFade reaches
        // zero.
        snow(snowFade.value)
    }
}

private fun ContentDrawScope.drawPortraitFrame(
    presence: Presence,
    scheme: ColorScheme,
    tokens: AppTokens?,
    pad: Dp,
    radius: Dp,
    over: Boolean,
    ringing: Boolean,
    dash: State<Float>,
) {
    portraitEdge(
        presence,
        scheme.primary,
        tokens?.text50 ?: scheme.onSurfaceVariant,
        pad.toPx(),
        radius.toPx(),
        dash.value,
        over,
        ringing,
    )
    // Brackets are inset by pad plus radius. They use primary unless over is set or the MicOff
    // mark is present; in that case they use the text color, or onSurface without tokens, at 26%
    // alpha.
    portraitBrackets(
        (pad + radius).toPx(),
        if (!over && Presence.Mark.MicOff !in presence.marks) scheme.primary
        else (tokens?.text ?: scheme.onSurface).copy(alpha = 0.26f),
        ringing,
    )
}

@Composable
fun PresenceSay(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The 13dp start and end padding leave 150dp of width for the text inside the 176dp bubble.
    AppText(
        text,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        color = MaterialTheme.colorScheme.onSurface,
        lineHeight = 18.sp,
        // Fixed 176dp width, glass chrome, then the padding inside it.
        modifier = modifier
            .width(176.dp)
            .floatingGlass(RoundedCornerShape(18.dp), 8.dp)
            .padding(
                start = 13.dp,
                top = 9.dp,
                end = 13.dp,
                bottom = 10.dp,
            ),
    )
}
