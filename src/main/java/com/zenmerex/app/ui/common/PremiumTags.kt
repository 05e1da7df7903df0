package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.premium.Premium

/**
 * Premium presentation primitives: badges, tiles, the medal and quiet metadata tags.
 *
 * Badge names are resolved through [Premium.labels]; a badge without a resolvable name
 * is not drawn.
 */

/** The single premium accent. */
val PremiumGold: Brush =
    Brush.linearGradient(listOf(Color(0xFFF7D774), Color(0xFFE0A33A)))

/** Ink that sits on the gold surface. */
val PremiumInk = Color(0xFF3A2600)

/** Glyph tint on the gold tiles. */
private val PremiumGlyph = Color(0xFF5A3A00)

/** The badge colour names mapped to solid fills. */
val BADGE_FILLS: Map<String, Color> = mapOf(
    "red" to Color(0xFFC0392B),
    "blue" to Color(0xFF2B6CB0),
    "green" to Color(0xFF2F7D4F),
    "violet" to Color(0xFF6B46C1),
    "grey" to Color(0xFF5F6368),
)

/** Label colour on the dark ink fill. */
val PremiumOnInk = Color(0xFFFFE7A6)

/**
 * The tag drawn over a card. Renders nothing when [Premium] has no label for the badge.
 */
@Composable
fun PremiumBadge(badge: String, modifier: Modifier = Modifier, onGold: Boolean = false) {
    // Collecting the labels as state recomposes the badge when they change, so a badge skipped for
    // lack of a label appears once its label arrives.
    val labels by Premium.labels.collectAsState()
    // Returning here draws nothing at all, not even an empty pill, when the badge has no
    // resolvable label.
    val label = Premium.badgeLabel(badge, labels) ?: return
    BadgePill(label, Premium.colorOf(badge), modifier, onGold)
}

/**
 * The pill itself, without the label lookup.
 *
 * @param onGold `true` to use the dark ink fill instead of the gold gradient when the
 * badge has no known colour.
 */
@Composable
fun BadgePill(
    label: String,
    color: String,
    modifier: Modifier = Modifier,
    onGold: Boolean = false,
) {
    val fill = BADGE_FILLS[color]
    // Branch order matters: a known colour always wins, and onGold only chooses between the two
    // fallbacks for an unknown colour.
    val (background, ink) = when {
        fill != null -> Modifier.background(fill) to Color.White
        // The ink fill is slightly translucent at 0.88 alpha, so a little of the surface beneath
        // shows through.
        onGold -> Modifier.background(PremiumInk.copy(alpha = 0.88f)) to PremiumOnInk
        else -> Modifier.background(PremiumGold) to PremiumInk
    }
    // Clipping before the background keeps the fill inside the rounded corners, and padding after
    // it keeps the label inside the fill.
    AppText(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .then(background)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = ink,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 11.5.sp,
            lineHeight = 15.sp,
        ),
    )
}

/**
 * A rounded tile with a tag glyph, filled with the badge's own [color] when it is known
 * and with the gold gradient otherwise.
 */
@Composable
fun BadgeTile(
    color: String,
    size: Dp = TileSize,
) {
    val fill = BADGE_FILLS[color]
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .then(
                when (fill) {
                    // An unknown colour name falls back to the gold gradient, which is why the
                    // glyph tint below switches to the dark glyph colour.
                    null -> Modifier.background(PremiumGold)
                    else -> Modifier.background(fill)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 55% of the tile, so the default tile size times 0.55 gives the icon edge;
        // the tint must follow the same null test as the fill.
        Icon(
            imageVector = Icons.Filled.Sell,
            contentDescription = null,
            modifier = Modifier.size(size * 0.55f),
            tint = if (fill != null) Color.White else PremiumGlyph,
        )
    }
}

/**
 * A gold medal tile carrying the premium glyph.
 */
@Composable
fun PremiumMedal(size: Dp = 36.dp, modifier: Modifier = Modifier) {
    // Corner radius scales with size: at the default 36dp it is about 11.9dp, and the glyph is
    // 21.6dp.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.33f))
            .background(PremiumGold),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.WorkspacePremium,
            contentDescription = null,
            modifier = Modifier.size(size * 0.6f),
            tint = PremiumGlyph,
        )
    }
}

// ── Quiet metadata ──────────────────────────────────────────────────────────

/** A small metadata tag — an icon-led label in a calm capsule. */
@Composable
fun QuietTag(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = Icons.Outlined.Schedule,
    tint: Color? = null,
    /** Larger capsule on the page colour instead of the raised colour. */
    large: Boolean = false,
) {
    // Without an explicit tint the default tag stays muted, while the large one uses the
    // brighter onSurface ink.
    val ink = tint ?: if (large) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(if (large) 14.dp else 9.dp))
            .background(if (large) pageColor() else raisedColor())
            .padding(horizontal = if (large) 12.dp else 9.dp, vertical = if (large) 5.dp else 3.dp),
        horizontalArrangement = Arrangement.spacedBy(if (large) 6.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon leaves the text alone, and spacedBy adds no gap before a single child.
        if (icon != null) {
            Icon(icon, null, Modifier.size(if (large) 17.dp else 13.dp), tint = ink)
        }
        AppText(
            text,
            color = ink,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = if (large) 14.sp else 12.sp),
        )
    }
}
