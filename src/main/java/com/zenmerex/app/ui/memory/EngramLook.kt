/*
 * Gives each connectome kind an icon and a colour, and draws a round badge that combines them. The
 * colour comes from the kind's palette slot, resolved by SeriesColors for light or dark mode. It
 * falls back to the theme's onSurfaceVariant when the kind has no slot. The badge reads that
 * colour once and uses it for both its fill and, through inkOn, its icon tint. recordIcon
 * separately picks one icon for episodes and another for notes.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.SeriesColors
import com.zenmerex.app.ui.theme.inkOn

// --- Engram look: colour and icons for engrams. ---

internal val Connectome.Kind.icon: ImageVector get() = when (this) {
    // The when has no else branch, so adding a Kind value without an arm here stops compilation
    // instead of falling back to a default icon.
    Connectome.Kind.Person -> Icons.Outlined.Person
    Connectome.Kind.Assistant -> Icons.Outlined.AutoAwesome
    Connectome.Kind.Project -> Icons.Outlined.Lightbulb
    Connectome.Kind.Machine -> Icons.Outlined.Computer
    Connectome.Kind.Device -> Icons.Outlined.Smartphone
    Connectome.Kind.Org -> Icons.Outlined.Business
    Connectome.Kind.Place -> Icons.Outlined.Place
    Connectome.Kind.Topic -> Icons.Outlined.Tag
    Connectome.Kind.Repo -> Icons.Outlined.Code
    Connectome.Kind.Service -> Icons.Outlined.Cloud
}

/** Icon for a record: an episode or a note. */
internal fun recordIcon(episode: Boolean): ImageVector =
    if (episode) Icons.Outlined.Forum else Icons.AutoMirrored.Outlined.Notes

/**
 * Uses the dark flag from the app tokens when they are provided, and falls back to the system
 * dark-theme setting only when they are absent.
 */
@Composable @ReadOnlyComposable
private fun darkHere(): Boolean = LocalAppTokens.current?.dark ?: isSystemInDarkTheme()

/** The kind's colour. Neutral when the kind has no palette slot. */
@Composable @ReadOnlyComposable
internal fun Connectome.Kind.color(): Color {
    // A null slot returns early, so only kinds that have a slot reach the palette lookup.
    val slot = slot ?: return MaterialTheme.colorScheme.onSurfaceVariant
    return SeriesColors.of(slot, darkHere())
}

/** The engram as an identity badge: a coloured circle with the kind's icon inside. */
@Composable
internal fun EngramBadge(kind: Connectome.Kind, size: Dp, focused: Boolean = false) {
    // Read once so the fill and the icon tint are derived from the same colour.
    val color = kind.color()
    // Clip comes before background so the fill is circular. The 3 dp border draws its own
    // CircleShape and is added only when focused.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(color)
            .then(if (focused) Modifier.border(BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface), CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 55% of the badge, so a 40 dp badge holds a 22 dp icon. It has no content
        // description.
        Icon(
            imageVector = kind.icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.55f),
            tint = inkOn(color),
        )
    }
}
