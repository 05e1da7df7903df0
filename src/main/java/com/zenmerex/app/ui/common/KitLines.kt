package com.zenmerex.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The card whose rows draw their dividers through [rowLines]; null outside one. */
val LocalRowLines = staticCompositionLocalOf<RowLines?> { null }

/** The group of rows that stack their side values together; null outside one. */
val LocalSideValues = staticCompositionLocalOf<SideValues?> { null }

/** The colour of the dividers between a card's rows. */
@Composable
fun rowLineColor(): Color = MaterialTheme.colorScheme.outlineVariant

/**
 * This row's place in the card of [LocalRowLines], lit while [on]; null outside such a card.
 * The row leaves the card's records when it leaves composition.
 */
@Composable
fun rememberRowLine(on: Boolean): RowLine? {
    val lines = LocalRowLines.current ?: return null
    val line = remember(lines) { RowLine(lines) }
    DisposableEffect(line) { RowLineOnDispose(line) }
    SideEffect { line.lit(on) }
    return line
}

/**
 * Records the card for its rows and draws a divider above every row but the first, from the
 * start of the row's text to the card's end; none touches a lit row.
 */
fun Modifier.rowLines(lines: RowLines, color: Color): Modifier =
    onPlaced { lines.card = it }.drawWithContent {
        drawContent()
        val rows = lines.rows.entries.sortedBy { it.value.y }
        rows.zipWithNext().forEach { (above, row) ->
            if (lines.lit[above.key] == true || lines.lit[row.key] == true) return@forEach
            drawLine(color, Offset(row.value.x, row.value.y), Offset(size.width, row.value.y), 0.5.dp.toPx())
        }
    }

/** A plaque behind a lit row ([z]), reaching [nx] and [ny] past it, over a [shadow] as deep. */
@Composable
fun Modifier.sidePlaque(z: Boolean, nx: Dp = 0.dp, ny: Dp = 0.dp, shadow: Dp = 0.dp): Modifier {
    if (!z) return this
    val fill = MaterialTheme.colorScheme.secondaryContainer
    return drawBehind {
        val at = Offset(-nx.toPx(), -ny.toPx())
        val box = Size(size.width + 2 * nx.toPx(), size.height + 2 * ny.toPx())
        val corner = CornerRadius(12.dp.toPx())
        if (shadow > 0.dp) drawRoundRect(Color.Black.copy(alpha = 0.08f), at + Offset(0f, shadow.toPx()), box, corner)
        drawRoundRect(fill, at, box, corner)
    }
}

/**
 * A title with a value beside it while both fit, else the value under the title; rows of one
 * [LocalSideValues] group stack together.
 */
@Composable
fun SideValue(title: String, style: TextStyle, titleRow: @Composable () -> Unit, value: @Composable () -> Unit) {
    val group = LocalSideValues.current
    val key = remember { Any() }
    val measurer = rememberTextMeasurer()
    val titleWidth = remember(title, style) { measurer.measure(title, style, maxLines = 1, softWrap = false).size.width }
    val wordWidth = remember(title, style) { widestWordWidth(title, style, measurer) }
    if (group != null) DisposableEffect(group, key) { SideValueOnDispose(group, key) }
    Layout(
        listOf(titleRow, value), Modifier,
        remember(group, key, titleWidth, wordWidth) { SideValuePolicy(group, key, titleWidth, wrap = true, wordWidth = wordWidth) },
    )
}
