package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Vector chat ticks: a lone check for "sent", a doubled check (second stroke
// offset to the right) for "read". Stroked in black so the caller's tint applies.
val SentTick: ImageVector by lazy { sentTick(strokeWidth = 1.35f, lift = 0f) }

val ReadTicks: ImageVector by lazy { readTicks(strokeWidth = 1.35f, lift = 0f) }

// Bold variants — heavier strokes, lifted slightly.
private val SentTickBold: ImageVector by lazy { sentTick(strokeWidth = 1.9f, lift = 0.2f) }
private val ReadTicksBold: ImageVector by lazy { readTicks(strokeWidth = 1.9f, lift = 0.2f) }

/**
 * The name includes the stroke width, so the normal and bold vectors get distinct names.
 */
private fun sentTick(strokeWidth: Float, lift: Float): ImageVector =
    ImageVector.Builder(
        name = "SentTick$strokeWidth",
        defaultWidth = 15.4.dp,
        defaultHeight = 11.dp,
        viewportWidth = 15.4f,
        viewportHeight = 11f,
    ).addPath(
        pathData = PathBuilder().apply {
            // Lift is subtracted from y, so it moves the stroke up. For bold, the corner at 10.2 −
            // 0.2 = 10.0 plus half of the 1.9 stroke reaches 10.95, inside the 11-unit viewport.
            moveTo(1.3f, 6.8f - lift)
            lineTo(5.3f, 10.2f - lift)
            lineTo(14.1f, 1.2f - lift)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = strokeWidth,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

private fun readTicks(strokeWidth: Float, lift: Float): ImageVector =
    ImageVector.Builder(
        name = "ReadTicks$strokeWidth",
        defaultWidth = 20.9.dp,
        defaultHeight = 11.dp,
        viewportWidth = 20.9f,
        viewportHeight = 11f,
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(1.3f, 6.8f - lift)
            lineTo(5.3f, 10.2f - lift)
            lineTo(14.1f, 1.2f - lift)
            // The second check is the first shifted 5.5 units right (elbow 5.3→10.8, tip
            // 14.1→19.6), with its short leg trimmed to start at (9.9, 9.5).
            moveTo(9.9f, 9.5f - lift)
            lineTo(10.8f, 10.3f - lift)
            lineTo(19.6f, 1.2f - lift)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = strokeWidth,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

/**
 * Delivery mark for an outgoing bubble. Sending → clock, Sent → a single check,
 * Read → two checks, Failed → an error mark. Icons use the caller's [tint];
 * the vector ticks render at [height] tall.
 */
@Composable
fun MessageTicks(
    state: TickState,
    tint: Color,
    modifier: Modifier = Modifier,
    height: Dp = 10.5.dp,
    // Tint for the Failed state; the other states keep [tint].
    error: Color = tint,
    // Heavier strokes.
    bold: Boolean = false,
) {
    // Width follows each vector's viewport aspect ratio so the strokes are not stretched. At the
    // default 10.5dp height, Read is 10.5 × 20.9 / 11 = 19.95dp wide and the others are 14.7dp.
    // Only Sent and Read use it.
    val width = height * if (state == TickState.Read) 20.9f / 11f else 15.4f / 11f
    when (state) {
        // The material icons are square and ignore width. They are sized from height instead.
        TickState.Sending -> Icon(
            Icons.Outlined.Schedule,
            contentDescription = "Отправляется",
            modifier = modifier.size(height + 1.dp),
            tint = tint,
        )
        TickState.Sent -> Icon(
            if (bold) SentTickBold else SentTick,
            contentDescription = "Отправлено",
            modifier = modifier.size(width = width, height = height),
            tint = tint,
        )
        TickState.Read -> Icon(
            if (bold) ReadTicksBold else ReadTicks,
            contentDescription = "Прочитано",
            modifier = modifier.size(width = width, height = height),
            tint = tint,
        )
        // This is the only state that uses the error tint.
        TickState.Failed -> Icon(
            Icons.Outlined.ErrorOutline,
            contentDescription = "Не отправлено",
            modifier = modifier.size(height + 3.dp),
            tint = error,
        )
    }
}
