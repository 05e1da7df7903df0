package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * Drop-in for the Material DropdownMenu, drawn over the overlay layers. Where glass
 * is available the menu gets a glass surface with a transparent container and no
 * shadow; otherwise it uses the plain menu fill with a shadow.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    OverLayers {
        val glass = glassHere()
        if (expanded) {
            // Cover the scene behind the menu while it is open.
            CoversScene()
        }
        // The glass surface, the shine and the Material menu share this one shape so their rounded
        // corners line up.
        val shape = RoundedCornerShape(20.dp)
        val container = menuColor()
        // Without glass this stays the empty Modifier, but the shine is still chained on below, so
        // both branches draw it.
        val menuGlass = if (glass) Modifier.glassSurface(shape, container, 0.6f, zone = GlassZone.Menus) else Modifier
        androidx.compose.material3.DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            // The glass surface and its shine sit under the caller's modifier.
            modifier = menuGlass.glassShine(shape).then(modifier),
            offset = offset,
            shape = shape,
            containerColor = if (glass) Color.Transparent else container,
            // On glass the surface carries the fill, so the container drops its shadow.
            shadowElevation = if (glass) 0.dp else 8.dp,
        ) {
            PlainButtons { OnGlass { content() } }
        }
    }
}

/** The menu fill: CARD2 on dark themes, the shared card color otherwise. Without
 *  app tokens it falls back to Material's surfaceContainerHigh. */
@Composable
fun menuColor(): Color {
    val t = LocalAppTokens.current
    return if (t == null) androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerHigh
    else if (t.dark) t.card2 else cardColor()
}

/** The menu's shine: a white vertical sheen from the top edge that fades out by a
 *  quarter of the height, clipped to [shape]; fainter on dark themes. */
@Composable
fun Modifier.glassShine(shape: Shape): Modifier {
    val t = LocalAppTokens.current
    // With no app tokens the theme counts as light, so the stronger 0.55 sheen is used.
    val dark = t?.dark ?: false
    val shine = Color.White.copy(alpha = if (dark) 0.07f else 0.55f)
    // Stops are fractions of the height. On a 200dp menu the sheen goes from full alpha at the top
    // to clear at 50dp, and the rest of the menu is left untouched.
    return background(
        Brush.verticalGradient(
            0f to shine, 0.25f to Color.Transparent,
        ),
        shape,
    )
}
