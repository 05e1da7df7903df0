/*
 * Lays out pill buttons in horizontally scrolling rows where four cells fill the visible width.
 * LookRow measures the available width and passes its content a factory that returns a fixed-width
 * modifier for each cell. TabRow draws a single pill whose lit state and taps are both left to the
 * caller. LookPillRow keeps its own exclusive selection and reports each tap through onChange.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Horizontally scrolling row; each cell is a quarter of the width left after the gaps. */
@Composable
private fun LookRow(gap: Dp, content: @Composable RowScope.(cellMod: () -> Modifier) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The 8.dp covers the 4.dp horizontal padding on each side, and the three gaps sit between
        // four cells; with maxWidth 360dp and gap 6dp each cell is (360 − 8 − 18) / 4 = 83.5dp,
        // and any cells past the fourth scroll off to the right.
        val cellWidth = (maxWidth - 8.dp - gap * 3) / 4
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp)
                .padding(top = 3.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Keyed on cellWidth, so a new lambda is made only when the measured width changes;
            // each pill calls it to get its own width modifier.
            val cellMod = remember(cellWidth) { { Modifier.width(cellWidth) } }
            content(cellMod)
        }
    }
}

/* ── The demo table ───────────────────────────────────────────── */

/* ── Side tabs ────────────────────────────────────────────────── */

/** View tab for one side. Stateless — the host holds the selection. */
@Composable
private fun TabRow(
    orientation: Orientation,
    onPick: (Orientation) -> Unit,
    lit: (Orientation) -> Boolean,
    modifier: Modifier = Modifier,
    gap: Dp = 6.dp,
    activeFill: Color = MaterialTheme.colorScheme.secondaryContainer,
    activeText: Color = MaterialTheme.colorScheme.onSecondaryContainer,
) {
    // Only one pill is placed, a quarter of the width wide; it stays lit or unlit until the host
    // changes what lit returns for this orientation.
    LookRow(gap) { cellMod ->
        LookPill(
            on = lit(orientation),
            label = orientation.label(),
            onClick = { onPick(orientation) },
            modifier = cellMod(),
            compact = true,
            activeFill = activeFill,
            activeText = activeText,
        )
    }
}

/**
 * id is what the row's selection is matched against; accent and leading are handed to the pill
 * unchanged and default to null.
 */
private data class LookOption(
    val id: String,
    val label: String,
    val accent: Color? = null,
    val leading: (@Composable () -> Unit)? = null,
)

/**
 * SOUTH, the player's own side, is labelled "Us" rather than a direction.
 */
private fun Orientation.label() = when (this) {
    Orientation.NORTH -> "Top"
    Orientation.EAST -> "Right"
    Orientation.SOUTH -> "Us"
    Orientation.WEST -> "Left"
}

/* ── Pill row (stateful exclusive select) ─────────────────────── */

@Composable
private fun LookPillRow(
    options: List<LookOption>,
    initial: String,
    compact: Boolean = false,
    gap: Dp = 6.dp,
    onChange: (String) -> Unit = {},
    activeFill: Color = MaterialTheme.colorScheme.primaryContainer,
    activeText: Color = MaterialTheme.colorScheme.onPrimaryContainer,
) {
    // Because options and initial are the keys, passing a new list instance or a new initial
    // resets the selection to initial and drops the user's pick; if initial matches no id, no pill
    // is lit until one is tapped.
    var sel by remember(options, initial) { mutableStateOf(initial) }
    LookRow(gap = gap) { cellMod ->
        options.forEach { o ->
            LookPill(
                on = o.id == sel,
                label = o.label,
                accent = o.accent,
                leading = o.leading,
                onClick = { sel = o.id; onChange(o.id) },
                modifier = cellMod(),
                compact = compact,
                activeFill = activeFill,
                activeText = activeText,
            )
        }
    }
}
