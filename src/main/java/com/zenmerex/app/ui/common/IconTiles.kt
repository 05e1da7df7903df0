package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.contrast
import com.zenmerex.app.ui.theme.page

/**
 * The minimum contrast a white glyph must reach against a solid tile's fill.
 */
const val SOLID_CONTRAST = 3f

/**
 * True once composition has entered a [CardSurface] or [OnCard]; [raisedColor] then resolves to
 * the page colour instead of the card colour.
 */
val LocalOnCard = staticCompositionLocalOf { false }

/** The page background: the theme tokens' page colour, or the Material background without tokens. */
@Composable
fun pageColor(): Color = LocalAppTokens.current?.page ?: MaterialTheme.colorScheme.background

/** The colour of a surface raised one level above wherever it sits: the page on a card, the card elsewhere. */
@Composable
fun raisedColor(): Color = if (LocalOnCard.current) pageColor() else cardColor()

private val SHADOW = Color(0xFF140F28)

/** A soft card shadow, drawn only with light theme tokens. */
@Composable
fun Modifier.cardShadow(shape: Shape, elevation: Dp = 3.dp): Modifier {
    val tokens = LocalAppTokens.current
    // Without tokens, or with dark tokens, the modifier is returned untouched.
    return if (tokens != null && !tokens.dark) {
        shadow(
            elevation,
            shape,
            clip = false,
            ambientColor = SHADOW.copy(alpha = 0.05f),
            spotColor = SHADOW.copy(alpha = 0.1f),
        )
    } else {
        this
    }
}

/**
 * The card surface: a shaped plane with a card shadow in light mode, clickable (with a tap
 * haptic) when [onClick] is given. Its content is marked as resting on a card.
 */
@Composable
fun CardSurface(
    modifier: Modifier = Modifier,
    shape: Shape = CardShape,
    color: Color = cardColor(),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The shadow is appended after the caller's modifier, so it follows any size or padding the
    // caller set.
    val shadowed = modifier.cardShadow(shape)
    // The default color argument is evaluated at the call site, outside this provider, so it is
    // still the card colour. Only the content sees LocalOnCard as true.
    CompositionLocalProvider(LocalOnCard provides true) {
        if (onClick != null) {
            Surface(
                onClick = withTap(onClick),
                modifier = shadowed,
                shape = shape,
                color = color,
                content = content,
            )
        } else {
            Surface(
                modifier = shadowed,
                shape = shape,
                color = color,
                content = content,
            )
        }
    }
}

/**
 * Darkens [start] toward black in 5% steps, at most sixteen, until white reaches
 * [SOLID_CONTRAST] against it.
 */
fun solidTile(start: Color): Color {
    var candidate = start
    var step = 0
    // Each pass moves 5% of the way toward black. The loop stops after 16 passes even if white
    // still falls short of SOLID_CONTRAST, so a very light start can come back below the target. A
    // start that already passes is returned unchanged.
    while (step < 16 && contrast(Color.White, candidate) < SOLID_CONTRAST) {
        candidate = lerp(candidate, Color.Black, 0.05f)
        step++
    }
    return candidate
}

/**
 * A solid tile fill for a white glyph: the theme primary for [Hue.Accent], the hue's deep shade
 * otherwise, darkened as needed for contrast.
 */
@Composable
fun solidTile(hue: Hue): Color {
    val region = if (hue == Hue.Accent) MaterialTheme.colorScheme.primary else hue.deep
    return solidTile(region)
}

/**
 * The soft tile fill: a faint wash of the hue over the card colour, a little stronger in dark mode.
 */
@Composable
fun tileFill(hue: Color): Color {
    val surface = cardColor()
    // Missing tokens count as a light palette here, as in cardShadow.
    val isDarkPalette = LocalAppTokens.current?.dark == true
    // Light mode mixes 15% of the hue into the card colour; dark mode mixes 24%.
    return lerp(surface, hue, if (isDarkPalette) 0.24f else 0.15f)
}

/**
 * The icon tint over a soft fill: the hue lifted toward white in dark mode, darkened toward
 * black in light mode.
 */
@Composable
fun tileGlyph(hue: Color): Color {
    val isDarkPalette = LocalAppTokens.current?.dark == true
    return if (isDarkPalette) lerp(hue, Color.White, 0.22f) else lerp(hue, Color.Black, 0.12f)
}

/** The default tile size. */
val TileSize = 36.dp

/**
 * A rounded icon badge. With soft tiles enabled in [LocalKitLook] it uses a faint hue wash and a
 * hue-toned glyph; otherwise a solid hue fill with a white glyph.
 */
@Composable
fun IconTile(
    icon: ImageVector,
    hue: Hue = Hue.Accent,
    modifier: Modifier = Modifier,
    size: Dp = TileSize,
    // Explicit fill/tint win over the hue-derived colours; an explicit fill also disables the soft look.
    fill: Color? = null,
    tint: Color? = null,
) {
    val look = LocalKitLook.current
    // An explicit fill forces the solid path, so the glyph falls back to white unless a tint is
    // also passed.
    val soft = look.softTiles && fill == null
    val fillColor = fill ?: if (soft) tileFill(hue.color()) else solidTile(hue)
    val glyphTint = tint ?: if (soft) tileGlyph(hue.color()) else Color.White
    // The corner radius scales with size, so tiles keep their shape at any size. At 36.dp the
    // radius is 12.dp and the glyph is about 20.9.dp.
    Box(modifier = modifier.size(size).clip(RoundedCornerShape(size / 3)).background(fillColor), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.58f),
            tint = glyphTint,
        )
    }
}

/** The visual options of the kit's components, such as soft icon tiles. */
val LocalKitLook = staticCompositionLocalOf { KitLook() }

/**
 * Marks [content] as resting on a card, so [raisedColor] resolves to the page colour inside it.
 */
@Composable
fun OnCard(content: @Composable () -> Unit) {
    // This marks content as on a card without drawing a surface or shadow.
    CompositionLocalProvider(LocalOnCard provides true, content = content)
}
