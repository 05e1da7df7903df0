package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

const val SIDE_MENU_MIN_OPACITY = 0.60f

val LocalShellWallpaper = staticCompositionLocalOf { false }

/**
 * True inside a [GlassPanel] that is [on]. Nested content reads it to skip its own page background
 * ([pageBackground]) and to fade its parts ([panelPart]).
 */
val LocalOnGlassPanel = staticCompositionLocalOf { false }

/**
 * Whether light effects are enabled for the surrounding content. While it is true, [GlassPanel] does not apply
 * its glass surface and falls back to a plain fill.
 */
val LocalLightEffects = staticCompositionLocalOf { false }

/**
 * How far a panel caption ([panelCaption]) is moved from `onSurfaceVariant` toward `onSurface`.
 */
const val PANEL_CAPTION_DEEPEN = 0.25f

/**
 * The caption colour for text drawn on a panel: the muted label pushed a quarter of the way toward full
 * [onSurface]. [GlassPanel] uses it as the `onSurfaceVariant` of the colour scheme it provides.
 */
fun panelCaption(onSurfaceVariant: Color, onSurface: Color) =
    lerp(onSurfaceVariant, onSurface, PANEL_CAPTION_DEEPEN)

/**
 * Fill alpha of a [GlassPanel] that is [on] but drawn without glass and without `solidWithoutGlass`.
 */
const val PANEL_FILL_ALPHA = 0.84f

/**
 * Paints the page background in [color], unless this content already sits on a [GlassPanel].
 */
@Composable
fun Modifier.pageBackground(color: Color = MaterialTheme.colorScheme.background): Modifier =
    if (!LocalOnGlassPanel.current) this.background(color) else this

/**
 * On a [GlassPanel], returns [color] with its alpha scaled by [alpha]; elsewhere returns [color] unchanged.
 */
@Composable
fun panelPart(color: Color, alpha: Float = 0.5f): Color =
    if (LocalOnGlassPanel.current) color.copy(alpha = color.alpha * alpha) else color

/**
 * A [Box] drawn as a panel. When [on], it gets a glass surface where glass is available (and light effects are
 * off), otherwise a fill in [color]; its content sees [LocalOnGlassPanel] and a colour scheme whose
 * `onSurfaceVariant` is lifted by [panelCaption]. When [on] is false, the content is drawn without a fill.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    on: Boolean = true,
    minOpacity: Float = 0f,
    // Without glass, paints [color] as-is instead of at [PANEL_FILL_ALPHA].
    solidWithoutGlass: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // Glass is only considered when the panel is on, so an off panel never gets a glass surface.
    val glassHere = on && glassHere()

    val glassModifier = when {
        // Glass wins only while light effects are off; otherwise the panel drops to one of the
        // fill branches below.
        glassHere && !LocalLightEffects.current -> {
            Modifier.glassSurface(RoundedCornerShape(0.dp), color, minOpacity, zone = GlassZone.Panels)
        }
        on && solidWithoutGlass -> Modifier.background(color = color)
        // Replaces the alpha rather than scaling it: an opaque colour and a half-transparent one
        // both come out at 0.84.
        on -> Modifier.background(color = color.copy(alpha = PANEL_FILL_ALPHA))
        else -> Modifier
    }

    // On a panel, the muted labels are pushed a quarter of the way toward full ink.
    val adaptiveColorScheme = MaterialTheme.colorScheme.let {
        // With a PANEL_CAPTION_DEEPEN of 0.25, a channel at 0.4 moving toward 0.0 ends at 0.3.
        if (on) it.copy(onSurfaceVariant = panelCaption(it.onSurfaceVariant, it.onSurface)) else it
    }

    // When off, nested content sees no panel colour (null) as well as no panel flag.
    CompositionLocalProvider(LocalOnGlassPanel provides on, LocalPanelColor provides if (on) color else null) {
        // Only the colour scheme changes; typography and shapes are passed through from the
        // enclosing theme.
        MaterialTheme(
            colorScheme = adaptiveColorScheme,
            typography = MaterialTheme.typography,
            shapes = MaterialTheme.shapes,
        ) {
            // The surface modifier comes after the caller's, so any padding or size set by the
            // caller bounds the fill.
            Box(
                modifier = modifier.then(glassModifier),
                propagateMinConstraints = false,
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}
