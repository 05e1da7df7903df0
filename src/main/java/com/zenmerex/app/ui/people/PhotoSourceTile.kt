/*
 * Renders a fixed-height, rounded, clickable card that stacks a tinted icon over a one-line label,
 * centred both ways.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.cardColor

// Draws one labelled source tile: a squircle icon above a single-line label
// inside a clickable card.
@Composable
internal fun SourceTile(
    label: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so its sizing applies before the fixed 104dp height; clip
    // precedes background and clickable so the fill and press feedback follow the 16dp corners,
    // and padding comes last so the whole card, margin included, takes taps.
    Column(
        modifier = modifier
            .height(104.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cardColor())
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With 12dp padding top and bottom, 80dp of height remains: the 44dp icon plus the 10dp
        // gap leaves 26dp for the label.
        SquircleIcon(icon, color, size = 44.dp)
        Spacer(Modifier.height(10.dp))
        AppText(label, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}
