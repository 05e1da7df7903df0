/*
 * Paints the table surface behind a game board on a Compose Canvas, with one of three looks chosen
 * by TableStyle. BoardRoom sets the canvas to full height and to the width given by s.d(room). It
 * derives a unit u from the height, so every offset scales with screen height, and hands the work
 * to drawRoom. drawRoom dispatches on style to a painter. Each painter builds a board rect from
 * the width, a top inset and a bottom margin of 30u, then draws back to front (shadow, body,
 * edges) so that later layers cover earlier ones.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.min

/** Draws the [style] room. Fills its height. */
@Composable
fun BoardRoom(s: Stage, style: TableStyle, dark: Boolean, felt: Felt?) {
  val room = s.room
  Canvas(Modifier.fillMaxHeight().requiredWidth(s.d(room))) {
    // u is one unit of an 827-tall design; a canvas 1654 px high gives u = 2, so the top inset 24u
    // becomes 48 px.
    val u = size.height / 827f
    drawRoom(style, dark, felt, u, 24f * u)
  }
}

/**
 * Takes u and top from the caller, so it can also be used outside BoardRoom on any DrawScope.
 */
fun DrawScope.drawRoom(style: TableStyle, dark: Boolean, felt: Felt?, u: Float, top: Float) {
  val w = size.width
  val h = size.height
  when (style) {
    TableStyle.Casino -> drawWalnutRoom(w, h, dark, felt, u, top)
    TableStyle.Modern -> drawParlorRoom(w, h, dark, u, top)
    // Lamp receives no arguments because its painter draws nothing.
    TableStyle.Lamp -> drawLampRoom()
  }
}

private fun DrawScope.drawWalnutRoom(
  w: Float,
  h: Float,
  dark: Boolean,
  felt: Felt?,
  u: Float,
  top: Float,
) {
  // Walnut surface: gradient body and rim, felt, then the carved border.
  val boardW = min(w + 128f * u, 820.dp.toPx())
  // boardW is the canvas width plus 128u, capped at 820dp, so the board can overhang both canvas
  // edges; with w = 400 and u = 1, boardW = 528, x0 = -64 and x1 = 464.
  val x0 = (w - boardW) / 2f
  val x1 = (w + boardW) / 2f
  val y0 = top
  val y1 = h - 30f * u
  val rect = Rect(x0, y0, x1, y1)
  // Corner radii of half the width and half the height turn the rounded rect into a full oval.
  val outer = RoundRect(rect, CornerRadius((x1 - x0) / 2f, (y1 - y0) / 2f))

  // Soft shadow
  drawPath(
    Path().apply { addRoundRect(outer); translate(androidx.compose.ui.geometry.Offset(0f, 14f * u)) },
    Color.Black.copy(alpha = if (dark) 0.4f else 0.18f),
  )

  // Walnut body — a subtle abstract surface gradient.
  drawPath(
    Path().apply { addRoundRect(outer) },
    Brush.linearGradient(
      0f to Color(0xFF3B3A40),
      0.38f to Color(0xFF1C1B20),
      1f to Color(0xFF0E0E11),
      start = Offset(rect.left + rect.width * 0.33f, rect.top),
      end = Offset(rect.left + rect.width * 0.67f, rect.bottom),
    ),
  )

  // Thin light rim
  drawPath(
    Path().apply { addRoundRect(outer) },
    Color.White.copy(alpha = 0.12f),
    style = Stroke(u * 1.5f),
  )

  // Clip the felt to the board's inner oval.
  val fieldRect = rect.deflate(18f * u)
  // Skips the felt, glow and carved border whenever the 18u inset leaves no height, as on a very
  // short canvas.
  if (fieldRect.height > 0f) {
    val field = RoundRect(fieldRect, CornerRadius(fieldRect.width / 2f, fieldRect.height / 2f))
    val fieldPath = Path().apply { addRoundRect(field) }
    clipPath(fieldPath) {
      // A null felt falls back to Felt.Green.
      feltLight(felt ?: Felt.Green, fieldRect)
      // Soft top shadow onto the felt.
      drawRect(
        brush = Brush.verticalGradient(
          colorStops = arrayOf(0f to Color.Black.copy(alpha = 0.32f), 0.08f to Color.Transparent),
          startY = fieldRect.top,
          endY = fieldRect.bottom,
        ),
        topLeft = fieldRect.topLeft,
        size = fieldRect.size,
      )
      // Drawn last inside the clip so it lies over both the felt and the top shadow.
      glow(
        Color(0xFFFFFAD7).copy(alpha = 0.22f),
        fieldRect,
        0.5f,
        0.46f,
        0.55f,
        0.4f,
      )
    }
    // Carved border
    drawPath(
      fieldPath,
      Color.Black.copy(alpha = 0.35f),
      style = Stroke(2f * u),
    )
  }
}

private fun DrawScope.drawParlorRoom(
  w: Float,
  h: Float,
  dark: Boolean,
  u: Float,
  top: Float,
) {
  // Cloth table: clean rounded edge and field.
  val boardW = min(w - 16f * u, 760.dp.toPx())
  val x0 = (w - boardW) / 2f
  val x1 = (w + boardW) / 2f
  val y0 = top
  val y1 = h - 30f * u
  val rect = Rect(x0, y0, x1, y1)
  // The corner radius is held to 150u and to half the width, so narrow boards stay round-ended.
  val r = min((x1 - x0) / 2f, 150f * u)
  val outer = RoundRect(rect, CornerRadius(r, r))

  // Soft shadow
  drawPath(
    Path().apply { addRoundRect(outer); translate(androidx.compose.ui.geometry.Offset(0f, 16f * u)) },
    Color.Black.copy(alpha = if (dark) 0.42f else 0.10f),
  )

  // Cloth body, clipped to the rounded edge with a higher center.
  val body = Path().apply { addRoundRect(outer) }
  // Clipping keeps the enlarged gradient rect inside the rounded edge.
  clipPath(body) {
    val cx = rect.center.x
    val cy = rect.top + rect.height * 0.45f
    val glowR = rect.width * 0.8f
    // Scale vertically to compress the glow
    val vSquash = rect.height * 0.6f / glowR
    val pairs = if (dark) {
      arrayOf(
        0f to Color(0xFF2F3B47),
        0.55f to Color(0xFF1E2731),
        1f to Color(0xFF131A21),
      )
    } else {
      arrayOf(
        0f to Color(0xFFD5E3D7),
        0.6f to Color(0xFFB6CDBA),
        1f to Color(0xFF98B49E),
      )
    }
    withTransform({
      scale(1f, vSquash, androidx.compose.ui.geometry.Offset(cx, cy))
    }) {
      // The top and height are divided by vSquash so that, after the scale about cy, the rect
      // covers exactly rect.top to rect.bottom: y = cy - (cy - top) / v maps back to top.
      drawRect(
        brush = Brush.radialGradient(
          colorStops = pairs,
          center = androidx.compose.ui.geometry.Offset(cx, cy),
          radius = glowR,
        ),
        topLeft = Offset(rect.left, cy - (cy - rect.top) / vSquash),
        size = Size(rect.width, rect.height / vSquash),
      )
    }
  }
  // Thin bevel
  val inset = 4.5f * u
  val inner = rect.deflate(inset)
  // Coerced so that a radius smaller than the inset never yields a negative corner.
  val innerR = (r - inset).coerceAtLeast(0f)
  drawPath(
    Path().apply { addRoundRect(RoundRect(inner, CornerRadius(innerR, innerR))) },
    Color(if (dark) 0xFF0F1418 else 0xFFE9EFEA),
    style = Stroke(5f * u),
  )
  // Drawn after the bevel so the coloured 2u line sits on top, 1u inside the outer edge.
  val inner2 = rect.deflate(1f * u)
  val inner2R = r - 1f * u
  drawPath(
    Path().apply { addRoundRect(RoundRect(inner2, CornerRadius(inner2R, inner2R))) },
    Color(if (dark) 0xFF3E8BD8 else 0xFF7AA584),
    style = Stroke(2f * u),
  )
}

private fun DrawScope.drawLampRoom() {
  // Nothing: no chrome, no physical surface inside the stage.
}

/** Head ink that holds on the board in each theme. */
fun boardHeadInk(style: TableStyle, dark: Boolean): Color =
  if (dark || style == TableStyle.Lamp) Color.White else Color(0xFF1B1B1F)
