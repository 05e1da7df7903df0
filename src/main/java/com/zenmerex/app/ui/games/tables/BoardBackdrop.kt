package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp

/** Paints the room page for the given style behind the content. */
fun Modifier.boardBackdrop(style: TableStyle, dark: Boolean): Modifier = drawBehind {
    drawRoomPage(style, dark)
}

fun DrawScope.drawRoomPage(style: TableStyle, dark: Boolean) {
    when (style) {
        TableStyle.Casino -> drawRect(if (dark) Color(0xFF101114) else Color(0xFFE9EBEE))
        TableStyle.Modern -> drawRect(if (dark) Color(0xFF0B0C0E) else Color(0xFFF2F3F1))
        TableStyle.Lamp -> {
            // The sitting room: a warm wallpaper gradient, stripes, and the
            // lamp's pool of light.
            drawRect(
                brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                    0f to (if (dark) Color(0xFF4A2E1A) else Color(0xFFB98A58)),
                    0.4f to (if (dark) Color(0xFF5C3A21) else Color(0xFFC99B68)),
                    1f to (if (dark) Color(0xFF3B2414) else Color(0xFFA97A4A)),
                ),
            )
            // Vertical wallpaper stripes.
            val stripe = 29.dp.toPx()
            var x = 0f
            while (x < size.width) {
                drawRect(Color.Black.copy(alpha = 0.1f), topLeft = Offset(x, 0f), size = Size(2.dp.toPx(), size.height))
                drawRect(Color.White.copy(alpha = 0.04f), topLeft = Offset(x + 11.dp.toPx(), 0f), size = Size(2.dp.toPx(), size.height))
                x += stripe
            }
            val cx = size.width / 2f
            val floor = size.height * 0.46f
            // The light from the lamp — warm, pooled where the table sits.
            val pool = androidx.compose.ui.geometry.Offset(cx, floor)
            glow(
                Color(0xFFFFE2AA).copy(alpha = if (dark) 0.30f else 0.26f),
                Rect(Offset.Zero, size),
                0.5f, 0.46f, 0.7f, 0.46f, 0.72f,
            )
            // The vignette is drawn as a circle of this radius, then squashed about the pool. Its
            // horizontal reach is 1.2 widths and its vertical reach is 0.9 heights. For a 400×800
            // room, radius = 480 and yScale = 720 / 480 = 1.5.
            val radius = size.width * 1.2f
            val yScale = size.height * 0.9f / radius
            // Vignette: the room falls off toward the edges.
            scale(1f, yScale, pivot = pool) {
                // The rect is sized in unscaled space so that, after scaling about pool.y, it maps
                // back to exactly 0..size.height and covers the whole room.
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.radialGradient(
                        0.55f to Color.Transparent,
                        1f to Color.Black.copy(alpha = if (dark) 0.6f else 0.35f),
                        center = pool,
                        radius = radius,
                    ),
                    topLeft = Offset(0f, pool.y - pool.y / yScale),
                    size = Size(size.width, size.height / yScale),
                )
            }
        }
    }
}

/** The lamp band over the board: shadow, highlight, rim and shaded face, lit by a warm glow. */
internal fun DrawScope.lampBand(scale: Float, dark: Boolean) {
    /** A band above the board whose lower edge is an elliptical arc, shifted down by [oy]. */
    fun band(oy: Float): Path = Path().apply {
        moveTo(-70f * scale, -400f * scale)
        lineTo(482f * scale, -400f * scale)
        // This point, (482, 4.8 + oy), is the ellipse's rightmost point, because the centre's y is
        // (-176.4 + 186) / 2 = 4.8. The arc therefore starts without a seam.
        lineTo(482f * scale, (4.8f + oy) * scale)
        // The lower half of an ellipse closes the band's bottom edge.
        arcTo(
            rect = androidx.compose.ui.geometry.Rect(
                -70f * scale, (-176.4f + oy) * scale,
                482f * scale, (186f + oy) * scale,
            ),
            startAngleDegrees = 0f, sweepAngleDegrees = 180f, forceMoveTo = false,
        )
        // Closing returns to the top-left corner, far above the board at y = -400.
        close()
    }

    // Painted back to front with shrinking offsets, so each layer shows only as a strip below the
    // next. That leaves 10 units of shadow, 2 of highlight and 10 of rim under the face.
    drawPath(band(22f), Color.Black.copy(alpha = 0.22f))
    drawPath(band(12f), Color.White.copy(alpha = 0.14f))
    drawPath(band(10f), if (dark) Color(0xFF2A1D14) else Color(0xFF9C7550))
    drawPath(
        band(0f),
        androidx.compose.ui.graphics.Brush.verticalGradient(
            if (dark) listOf(Color(0xFF0B0907), Color(0xFF17110C), Color(0xFF24190F))
            else listOf(Color(0xFFE9D2B2), Color(0xFFD7B88E), Color(0xFFC59F72)),
            startY = -88f * scale, endY = 186f * scale,
        ),
    )
    // Warm light under the band.
    glow(
        Color(0xFFFFD68C).copy(alpha = if (dark) 0.20f else 0.30f),
        Rect(0f, -88f * scale, size.width, 182f * scale),
        0.5f, 0f, 0.6f, 0.7f,
    )
}

/** The modern board: shadow, rim, face, lit felt and a light edge line. */
internal fun DrawScope.modern(scale: Float, dark: Boolean, f: Felt) {
    val pad = 14f * scale
    val board = androidx.compose.ui.geometry.Rect(pad, 20f * scale, 398f * scale, 650f * scale)
    // The corner is half the board width, (398 - 14) / 2 = 192, so the ends are semicircles.
    val corner = 192f * scale
    val shape = androidx.compose.ui.geometry.RoundRect(board, androidx.compose.ui.geometry.CornerRadius(corner))
    val rim = 7f * scale
    val face = 6f * scale
    // The board's shadow, shifted down.
    val shadow = Path().apply { addRoundRect(shape) }
        .also { it.translate(androidx.compose.ui.geometry.Offset(0f, pad)) }
    drawPath(shadow, Color.Black.copy(alpha = if (dark) 0.40f else 0.10f))
    // An outer rim, then a face just inside it.
    val bezel = Path().apply {
        // The corner radius grows by the same 7 as the inflation, keeping the bezel concentric.
        // Because the rim is 7 and the face is 6, only a 1-unit ring of bezel shows.
        addRoundRect(
            androidx.compose.ui.geometry.RoundRect(
                board.inflate(rim), androidx.compose.ui.geometry.CornerRadius(199f * scale),
            ),
        )
    }
    drawPath(bezel, if (dark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f))
    val faceShape = Path().apply {
        addRoundRect(
            androidx.compose.ui.geometry.RoundRect(
                board.inflate(face), androidx.compose.ui.geometry.CornerRadius(198f * scale),
            ),
        )
    }
    drawPath(faceShape, Color(if (dark) 0xFF16171A else 0xFFE2E5E1))
    // The felt itself, clipped to the board shape.
    clipPath(Path().apply { addRoundRect(shape) }) {
        // Clipped so the light never spills past the rounded board.
        feltLight(
            f, board, 0.5f, 0.45f, 0.8f, 0.55f, floatArrayOf(0f, 0.4f, 0.8f, 1f),
        )
    }
    // A thin light edge around the felt.
    drawPath(
        Path().apply { addRoundRect(shape) },
        color = Color.White.copy(alpha = if (dark) 0.1f else 0.9f),
        style = Stroke(1.5f * scale),
    )
}
