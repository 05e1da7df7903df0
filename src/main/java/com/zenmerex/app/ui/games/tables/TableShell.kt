/*
 * Draws a full-screen table backdrop for one of three styles and, when a name is given, a faint
 * uppercase caption. All geometry is laid out in a design space 412 units wide and scaled by u,
 * while the caption is positioned and sized through Stage. The casino pill is painted back to
 * front: shadow, rim, hairline, clipped felt, felt edge, then field ring.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.common.AppText

/** Draws the table backdrop for the given style, with the table name as a caption below it. */
@Composable
fun TableShell(s: Stage, style: TableStyle, dark: Boolean, felt: Felt?, name: String?) {
    // u maps design units to pixels; on an 824-px-wide canvas u = 2, so the rim's left edge at 10
    // lands at 20 px.
    Canvas(Modifier.fillMaxSize()) { val u = size.width / 412f; when (style) {
        TableStyle.Casino -> casino(u, dark, felt ?: Felt.Green)
        // With no felt given, Modern uses Dark on a dark theme and Sage otherwise.
        TableStyle.Modern -> modern(u, dark, felt ?: if (dark) Felt.Dark else Felt.Sage)
        TableStyle.Lamp -> lampBand(u, dark)
    } }
    // A null name draws no caption.
    name?.let {
        when (style) {
            // The column spans the full 412 width so its centered content sits mid-table.
            TableStyle.Casino -> Column(Modifier.at(s, 0f, 301f).width(s.d(412f)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                val ink = Color.Black.copy(alpha = .20f)
                // The house mark is drawn as if 100 units wide, scaled down to a 34-unit canvas.
                Canvas(Modifier.size(s.d(34f))) { house(ink, 0f, 0f, size.width / 100f) }
                AppText(it.uppercase(), color = ink, fontSize = s.sp(14f), fontWeight = FontWeight.ExtraBold, letterSpacing = s.sp(5f))
            }
            TableStyle.Modern -> Box(Modifier.at(s, 0f, 317f).width(s.d(412f)), contentAlignment = Alignment.Center) {
                AppText(it.uppercase(), color = if (dark) Color.White.copy(alpha = .16f) else Color.Black.copy(alpha = .20f), fontSize = s.sp(12f), fontWeight = FontWeight.Bold, letterSpacing = s.sp(4f))
            }
            // Lamp shows no caption.
            TableStyle.Lamp -> Unit
        }
    }
}

// --- Casino: a dark rimmed pill around a clipped, lit felt oval ---

private fun DrawScope.casino(u: Float, dark: Boolean, felt: Felt) {
    // The pill measures 392 by 640 design units.
    val L = 10f * u; val T = 16f * u; val R = 402f * u; val B = 656f * u
    val w = R - L
    // The horizontal radius of 196 is half the width, so the short ends are fully round.
    val outer = RoundRect(L, T, R, B, CornerRadius(196f * u, 180.3f * u))
    val outerPath = Path().apply { addRoundRect(outer) }
    // Drop shadow beneath the pill.
    translate(0f, 12f * u) {
        drawPath(outerPath, Color.Black.copy(alpha = if (dark) .4f else .16f))
    }
    // Rim: a dark diagonal gradient.
    drawPath(outerPath, Brush.linearGradient(0f to Color(0xFF3B3A40), .38f to Color(0xFF1C1B20), 1f to Color(0xFF0E0E11),
        start = Offset(outer.left + w * .33f, T), end = Offset(outer.left + w * .67f, B)))
    // This width is reused for the field ring.
    val rimStroke = 1.5f * u
    // Light hairline along the rim's edge.
    drawPath(outerPath, Color.White.copy(alpha = .10f), style = Stroke(rimStroke))
    // The felt face: its own pill, clipped, lit, shaded at the top and given a warm glow.
    val feltRect = Rect(27f * u, 33f * u, 385f * u, 639f * u)
    val feltPath = Path().apply { addRoundRect(RoundRect(feltRect, CornerRadius(179f * u, 164.7f * u))) }
    // Clipping keeps the lighting, shade and glow inside the felt's rounded outline.
    clipPath(feltPath, ClipOp.Intersect) {
        feltLight(felt, feltRect)
        // The shade fades from 30% black to clear over the top tenth of the felt.
        drawRect(Brush.verticalGradient(0f to Color.Black.copy(alpha = .3f), .1f to Color.Transparent, startY = feltRect.top, endY = feltRect.bottom), feltRect.topLeft, feltRect.size)
        glow(Color(0xFFFFFAD7).copy(alpha = .2f), feltRect, .5f, .48f, .6f, .42f)
    }
    // Dark edge around the felt.
    drawPath(feltPath, Color.Black.copy(alpha = .35f), style = Stroke(2f * u))
    // Playing field ring.
    drawRoundRect(Color.White.copy(alpha = .16f), Offset(53f * u, 59f * u), Size(306f * u, 554f * u), CornerRadius(153f * u, 137.7f * u), style = Stroke(rimStroke))
}
