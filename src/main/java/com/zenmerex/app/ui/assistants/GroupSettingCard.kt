/*
 * Composables that give the group-settings screens a shared look: a full-width rounded card, a
 * solid icon tile, a heading row with a back chevron, a large pill button and an inset hairline
 * divider. Each reads MaterialTheme at composition time, so colours follow the current scheme.
 * They share no state and can be combined in any order inside a screen.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.solidTile

// ── Settings design system ───────────────────────────────────────────────
// Building blocks for the group-settings screens: cards, icon tiles,
// headings, buttons and dividers.

@Composable
internal fun GroupSettingCard(
    raised: Boolean = false,
    edged: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // One 24dp shape goes to both the border and the surface, so the optional outline follows the
    // rounded corners. A raised card is filled with surfaceContainerHigh, and any other card uses
    // cardColor().
    val shape = RoundedCornerShape(24.dp)
    CardSurface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (edged) Modifier.border(0.5.dp, scheme.outlineVariant, shape) else Modifier,
            ),
        shape = shape,
        color = if (raised) scheme.surfaceContainerHigh else cardColor(),
    ) {
        // Children stack vertically, and the card adds no padding or spacing of its own.
        Column(content = content)
    }
}

@Composable
internal fun SettingTile(icon: ImageVector, hue: Hue) {
    // The fill is built from the same hue that is passed in, so the tile background derives from
    // that one hue.
    IconTile(icon = icon, hue = hue, fill = solidTile(hue.color()))
}

/**
 * Heading row with a back button and a title.
 */
@Composable
fun GroupSettingHeading(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 38dp size keeps the tap target constant. The string "Back" is the icon's
        // content description.
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(38.dp),
        ) {
            Icon(Icons.Filled.ChevronLeft, "Back")
        }
        AppText(
            text = title,
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

@Composable
internal fun GroupSettingButton(
    label: String,
    horizontalPadding: Dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Padding is applied after fillMaxWidth, so with horizontalPadding of 24dp the button is 48dp
    // narrower than its parent, with 28dp below it. heightIn keeps the button at least 56dp tall.
    PillButton(
        label = label,
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, bottom = 28.dp)
            .heightIn(min = 56.dp),
        size = ButtonSize.Large,
        enabled = enabled,
    )
}

@Composable
internal fun SettingDivider(start: Dp = 16.dp, emphasized: Boolean = false) {
    val scheme = MaterialTheme.colorScheme
    // Only the start inset varies, defaulting to 16dp. When emphasized, the divider uses outline
    // at 55% alpha in place of outlineVariant.
    HorizontalDivider(
        modifier = Modifier.padding(start = start, end = 16.dp),
        thickness = 0.5.dp,
        color = if (emphasized) {
            scheme.outline.copy(alpha = 0.55f)
        } else {
            scheme.outlineVariant
        },
    )
}
