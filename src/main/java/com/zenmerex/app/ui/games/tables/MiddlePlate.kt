/*
 * Builds parts of a game table laid out in a 412-unit-wide reference space and scaled through the
 * Stage: a horizontally centred dark plate with a gold border that holds any content, a house
 * drawing stretched to the draw area's width, and speech bubbles anchored to seat points. A
 * bubble's width depends on how far its anchor is from the table edge. When the LocalOpenLine
 * callback is present, it makes a bubble tappable to show its full text.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable
import kotlin.ranges.coerceIn

/**
 * Reference table width. All x positions and widths in this file are in these units before Stage
 * scaling.
 */
private const val REF_W = 412f

@Composable
fun MiddlePlate(s: Stage, top: Float, width: Float, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(s.d(28f))
    // The left offset centres the plate. For width 300 it is (412 - 300) / 2 = 56, which leaves 56
    // units on each side.
    Box(
        modifier
            .at(s, (REF_W - width) / 2f, top)
            .width(s.d(width))
            .shadow(s.d(20f), shape)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF2E2D34), Color(0xFF17161B))))
            .border(s.d(1.5f), Color(0xFFF2C14E).copy(alpha = 0.35f), shape)
            .padding(horizontal = s.d(18f), vertical = s.d(16f)),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Рисует домик ([house]) в масштабе ширины области: 100 единиц на всю ширину. */
fun DrawScope.houseFit(color: Color) {
    translate(0f, 0f) {
        // The scale factor maps 100 house units to the full width. For example, it is 2 for an
        // area 200 px wide.
        house(color, 0f, 0f, size.width / 100f)
    }
}

/** Пузырь реплики у точки [at]. [alignRight] — пузырь прижат правым краем к точке;
 *  [dark] — тёмный пузырь с пометкой «ещё», если текст обрезан. */
@Composable
fun BoxScope.SeatBubble(s: Stage, text: String, at: Offset, alignRight: Boolean, dark: Boolean) {
    // This is null when no provider is set, and then SeatBubble passes no tap action to either
    // bubble kind.
    val openLine = LocalOpenLine.current
    // Ширина — место до края стола с отступом 12, но в пределах 110..154; на широком экране — фиксированная.
    val limit = if (s.wide) 300f / s.k
        else ((if (alignRight) at.x else REF_W - at.x) - 12f).coerceIn(110f, 154f)
    // A right-aligned bubble anchors to the top-end corner and shifts left by the gap between at.x
    // and the reference right edge, so its right edge lands on at.x.
    val off = if (alignRight) Modifier
        .align(Alignment.TopEnd).offset(-s.d(REF_W - at.x), s.d(at.y))
    else Modifier.at(s, at.x, at.y)
    // Example: a left-anchored bubble at x 300 gets 412 - 300 - 12 = 100, which is raised to 110.
    // At x 200 it gets 200, which is capped to 154.
    val maxW = s.d(limit)
    if (dark) {
        // Keyed on text, so a new line starts without the mark until its own layout reports
        // overflow.
        var overflow by remember(text) { mutableStateOf(false) }
        TableBubble(
            Color(0xFF2E2D35), off.widthIn(max = maxW)
                .then(if (openLine != null) Modifier.tapClickable(onClickLabel = "Показать целиком") { openLine(text) } else Modifier),
            s.k, alignRight,
        ) {
            // Text is limited to three lines with an ellipsis. onTextLayout records whether that
            // limit cut the text, and this drives the mark below.
            AppText(text, color = Color(0xFFF1F0F5), fontSize = s.sp(14.5f), lineHeight = s.sp(19f),
                maxLines = 3, overflow = TextOverflow.Ellipsis, onTextLayout = { overflow = it.hasVisualOverflow })
            // Текст обрезан — показываем пометку «ещё».
            if (overflow) AppText("ещё", color = Color(0xFF8DB4FF), fontSize = s.sp(13f),
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = s.d(3f)))
        }
    } else ReplyBubble(text, off.widthIn(max = maxW), s.k, alignRight,
        openLine?.let { { it(text) } })
}
