/*
 * Keeps an action icon of a row in view inside a vertically scrolled column. PinnedRowsColumn
 * shares its ScrollState and the column's layout coordinates through LocalRowPins. Each
 * PinnedRowIcon records where its own box sits in that content. At placement it turns the scroll
 * offset into a y position clamped to its row. Outside such a column the local is null and the
 * icon stays at its resting spot.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import com.zenmerex.app.platform.Tooltip
import kotlin.math.max
import kotlin.math.roundToInt

internal val LocalRowPins = staticCompositionLocalOf<RowPins?> { null }

@Composable
internal fun PinnedRowsColumn(
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on scroll, so a new ScrollState gets fresh pins rather than reporting offsets against
    // the old one.
    val pins = remember(scroll) { RowPins(scroll) }
    Column(
        modifier
            .verticalScroll(scroll)
            .onGloballyPositioned { pins.content = it },
        content = {
            CompositionLocalProvider(LocalRowPins provides pins) { content() }
        },
    )
}

internal val ROW_ICON_ROOM = 36.dp

/**
 * Draws an action icon at the end of its row, centred on the first text line below [padTop].
 * Inside a [PinnedRowsColumn] the icon follows the top of the viewport while its row is partly
 * scrolled off, without leaving the row.
 */
@Composable
internal fun PinnedRowIcon(action: RowIcon, padTop: Dp, modifier: Modifier = Modifier) {
    val pins = LocalRowPins.current
    val density = LocalDensity.current
    val lineHeight = MaterialTheme.typography.bodyLarge.lineHeight
    // Falls back to 24dp when the body style has no line height, so centring on the first line
    // still has a number.
    val line = with(density) { if (lineHeight.isUnspecified) 24.dp.toPx() else lineHeight.toPx() }

    // NaN until the row has been positioned inside the scrolled content.
    var top by remember { mutableFloatStateOf(Float.NaN) }

    Layout(
        content = {
            Tooltip(action.description) {
                IconButton(onClick = { action.onClick() }) {
                    Icon(action.icon, action.description, tint = MaterialTheme.colorScheme.primary)
                }
            }
        },
        modifier = modifier.then(if (pins == null) Modifier else Modifier.onGloballyPositioned {
            // Both coordinates must be attached, since localPositionOf cannot relate a detached
            // layout.
            pins.content?.let { content ->
                if (content.isAttached && it.isAttached) top = content.localPositionOf(it, Offset.Zero).y
            }
        }),
        measurePolicy = remember(padTop, line, pins) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Empty constraints let the icon keep its natural size whatever the row
                    // offers.
                    val placeable = measurables.single().measure(Constraints())
                    // The box takes the full width and height it is given, so it needs bounded
                    // constraints.
                    return layout(constraints.maxWidth, constraints.maxHeight) {
                        val rest = padTop.toPx() + (line - placeable.height) / 2
                        // With an icon height of 48px and a max height of 200px, resting is at
                        // least 152, keeping the icon inside the row's bottom.
                        val resting = max(rest, (constraints.maxHeight - placeable.height).toFloat())
                        val trail = pins?.let {
                            // With a scroll value of 500 and a top of 420, the row is 80px above
                            // the viewport, so the icon moves down by 80px. The clamp to rest
                            // keeps a fully visible row at its resting spot.
                            if (!top.isNaN()) it.scroll.value - top else null
                        }
                        // Placed 4dp in from the end edge, and placeRelative mirrors this in
                        // right-to-left layouts.
                        placeable.placeRelative(
                            x = constraints.maxWidth - placeable.width - 4.dp.roundToPx(),
                            y = (trail ?: rest).coerceIn(rest, resting).roundToInt(),
                        )
                    }
                }
            }
        },
    )
}
