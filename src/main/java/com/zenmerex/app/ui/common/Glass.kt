package com.zenmerex.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.theme.LocalAppTokens

import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeBlurStyleScope
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.GlassStyleScope
import dev.chrisbanes.haze.glass.RefractionProfile
import dev.chrisbanes.haze.glass.hazeGlass
import kotlin.math.max

/** Glass preferences in effect for the current composition. */
val LocalGlass = staticCompositionLocalOf { GlassPrefs() }

/** Per-zone tuning applied on top of the glass preferences. */
val LocalGlassZones = staticCompositionLocalOf { GlassZones() }

/** Glass preferences for chat / agent bubbles. */
val LocalBubbleGlass = staticCompositionLocalOf { GlassPrefs() }

/** The shared glass source. Null where none is provided. */
val LocalGlassState = staticCompositionLocalOf<HazeState?> { null }

/** The layer being drawn beneath the current glass surface, when it can be named. */
val LocalGlassFloor = staticCompositionLocalOf<GlassFloor?> { null }

/** Depth index handed to glass sources so nested layers preserve composite order. */
val LocalGlassLevel = staticCompositionLocalOf { 2f }

/** Neutral glass opacity that [glassSurfaceAlpha] scales minimum opacities against. */
private const val DEFAULT_GLASS_OPACITY = 0.35f

/**
 * Alpha of a glass surface's tint: the larger of the global opacity and the
 * surface's floor (scaled by the global opacity), compressed into 0.08..0.92.
 * Opaque when glass is off.
 */
internal fun glassSurfaceAlpha(
    glass: GlassPrefs,
    minOpacity: Float,
    on: Boolean = glass.on,
): Float =
    if (!on) {
        1f
    } else {
        // The floor scales with the global opacity relative to 0.35, limited to 0.8×..1.2×. With
        // opacity 0.35 and minOpacity 0.6 the floor is 0.6, and the result is 0.6 × 0.84 + 0.08 =
        // 0.584. Zero inputs give 0.08, and the result never exceeds 0.92.
        val scaledFloor = minOpacity * (glass.opacity / DEFAULT_GLASS_OPACITY).coerceIn(0.8f, 1.2f)
        (max(glass.opacity, scaledFloor) * 0.84f + 0.08f).coerceIn(0f, 0.92f)
    }

/** How clear the given zone's glass is: one minus its tuned opacity. */
@Composable
fun glassClear(zone: GlassZone): Float {
    val zones = LocalGlassZones.current
    val glass = LocalGlass.current
    // Higher zone opacity means less clear glass, so opacity 0.35 gives 0.65.
    return 1f - zones.of(glass, zone).opacity
}

/**
 * Tint alpha for a bar: lower the clearer the glass, kept within 0.2..0.97.
 */
internal fun barTintAlpha(
    alpha: Float,
    clear: Float,
): Float =
    (alpha * (0.55f + (1f - clear.coerceIn(0f, 1f)) * 0.9f)).coerceIn(0.2f, 0.97f)

/** Publish body content into the current glass field without introducing an overlay layer. */
@Composable
fun Modifier.glassSource(zIndex: Float = 0f): Modifier {
    val glassState = LocalGlassState.current ?: return this
    // Either preference turning glass on is enough, because bubbles can use glass while panels do
    // not.
    val shouldSample = LocalGlass.current.on || LocalBubbleGlass.current.on
    return if (shouldSample) hazeSource(glassState, zIndex) else this
}

/** A coloured material layer immediately over the app field, or directly over another layer. */
@Composable
fun GlassLayer(
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Each layer sits one level above its enclosing one, so the first layer under the default 2
    // publishes at 3.
    val level = LocalGlassLevel.current + 1f
    Box(modifier.glassSource(level).background(color)) {
        // Nested glass surfaces on this layer composite over its colour instead of sampling again.
        CompositionLocalProvider(
            LocalGlassFloor provides GlassFloor(color, LocalGlassState.current),
            LocalGlassLevel provides level,
        ) { content() }
    }
}

/**
 * A glass-sampled overlay faded in by [shown] and clipped to [shape]. Draws
 * nothing while [shown] is zero or where glass is not available.
 *
 * [pictureWidth], when specified, fixes the picture's width, aligned to the
 * start and unbounded by the veil; otherwise the picture fills the width.
 */
@Composable
fun GlassVeil(
    shown: Float,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    pictureWidth: Dp = Dp.Unspecified,
    picture: @Composable (Modifier) -> Unit,
) {
    // Returns before composing anything, so a hidden veil adds no glass source.
    if (shown <= 0f || !glassHere()) return
    val level = GLASS_VEIL_LEVEL
    val veil = modifier.glassSource(level)
    // Remembered per [shown] so the layer block stays the same instance between
    // recompositions.
    val alphaBlock: GraphicsLayerScope.() -> Unit = remember(shown) {
        { alpha = shown.coerceAtMost(1f) }
    }
    Box(veil.graphicsLayer(alphaBlock).clip(shape)) {
        picture(
            (
                if (pictureWidth.value.isNaN()) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier
                        .wrapContentWidth(unbounded = true, align = Alignment.Start)
                        .width(pictureWidth)
                }
            ).fillMaxHeight(),
        )
    }
}

/** Clears the glass floor for layers that detach from their local drawing group,
 * so their glass samples the backdrop directly. */
@Composable
fun OverLayers(content: @Composable () -> Unit) {
    // With no floor, glass inside samples the shared source instead of compositing over a layer
    // colour.
    CompositionLocalProvider(LocalGlassFloor provides null) { content() }
}

/** Glass is on AND the shared source exists. */
@Composable
fun glassHere(prefs: GlassPrefs = LocalGlass.current): Boolean =
    prefs.on && LocalGlassState.current != null

/**
 * A tonal glass surface. The glass *is* the fill, so it mounts only when both the
 * effect is on and a source actually exists; otherwise the surface is a plain
 * [color] fill.
 *
 * - [color] — the role colour to tint.
 * - [minOpacity] — this surface family's floor, over the global opacity.
 * - [glass] — the prefs to render with, before [zone] tuning.
 * - [bleed] — drops refraction, dispersion and edge shading, for fills that run
 *   past their bounds.
 * - [zone] — the zone whose tuning from [LocalGlassZones] applies.
 */
@Composable
fun Modifier.glassSurface(
    shape: RoundedCornerShape,
    color: Color,
    minOpacity: Float = 0f,
    glass: GlassPrefs = LocalGlass.current,
    bleed: Boolean = false,
    zone: GlassZone? = null,
): Modifier {
    val tuned = LocalGlassZones.current.of(glass, zone)
    val source = LocalGlassState.current
    // With glass off or no source, the surface is just the role colour in the shape.
    if (!tuned.on || source == null) return background(color, shape)
    // Passes true because tuned.on was already checked above.
    val surfaceColor = color.copy(alpha = glassSurfaceAlpha(tuned, minOpacity, true))
    val radiusDp = (tuned.frost * 60f).dp

    // Over a known layer of the same source, composite the tint over that layer's
    // colour instead of sampling the backdrop again.
    val floor = LocalGlassFloor.current
    // The floor is reused only when it was published for this same state instance. A floor from
    // another source falls through to real sampling.
    if (floor != null && floor.state === source) {
        val layeredColor = surfaceColor.compositeOver(floor.color)
        return background(layeredColor, shape)
    }

    // Frost maps 0..1 to a 0..60 dp blur radius.
    val blurRadius = radiusDp
    // The opaque copy is the base fill, and the translucent colour is applied over it as the tint.
    val opaqueColor = surfaceColor.copy(alpha = 1f)
    if (tuned.mode == GlassMode.Frost) {
        // Keyed on every captured value, so the style block is rebuilt only when one of them
        // changes.
        val blurBlock: HazeBlurStyleScope.() -> Unit = remember(opaqueColor, blurRadius, surfaceColor) {
            {
                backgroundColor(opaqueColor)
                this.blurRadius(blurRadius)
                noiseFactor(0.06f)
                colorEffects(listOf(HazeColorEffect.tint(surfaceColor)))
            }
        }
        return clip(shape).hazeBlur(HazeInput.Sources(source), HazeBlurStyle(blurBlock))
    }

    val isClear = tuned.kind == GlassKind.Clear
    val clear = if (isClear) GlassStyle.Clear else GlassStyle.Regular
    // Maps the app's refraction, bend, highlight and dispersion settings onto the
    // glass style. Clear and Regular keep distinct optical defaults but are driven
    // by the same controls.
    val optics: GlassStyleScope.() -> Unit = remember(shape, opaqueColor, surfaceColor, tuned, bleed, radiusDp) {
        {
            shape(shape)
            backgroundColor(opaqueColor)
            tint(surfaceColor)
            val clearMaterial = tuned.kind == GlassKind.Clear
            // Refraction is limited to 0..96 dp and dropped entirely for bleeding fills.
            val effectBleed = if (bleed) 0f else tuned.refraction.coerceIn(0f, 96f)
            // Bend has no effect without refraction, so it is zeroed whenever refraction is.
            val effectBend = if (effectBleed <= 0f) 0f else tuned.bend.coerceIn(0f, 1f)
            // Clear glass blurs at 35% of the frost radius, so frost 0.5 gives 30 dp for Regular
            // and 10.5 dp for Clear.
            val effectBlur = if (clearMaterial) radiusDp * 0.35f else radiusDp
            val edgeWidth = (if (clearMaterial) 56f else 48f).dp
            // Edge replacement applies only to Clear glass that also refracts.
            val edgeAmount = if (clearMaterial && effectBleed > 0f) 0.76f else 0f
            this.optics(
                refractionDepth = effectBend,
                screenExpose = if (clearMaterial) 0.35f else 0.15f,
                edgeWidth = edgeWidth,
                blurRadius = effectBlur,
                replaceAmount = edgeAmount,
                refractionEdge = RefractionProfile.Edge(effectBleed.dp),
            )
            val effectSpecular = tuned.highlights.coerceIn(0f, 1f)
            specularIntensity(effectSpecular)
            ambientResponse(effectSpecular * 0.6f)
            // Dispersion is skipped for bleeding fills and clamped to 0..1 otherwise.
            if (!bleed && tuned.dispersion > 0f) {
                chromaticAberrationStrength(tuned.dispersion.coerceIn(0f, 1f))
            }
            if (bleed) {
                edgeSoftness(0.dp)
                edgeShadow(Color.Transparent)
            }
        }
    }
    return hazeGlass(HazeInput.Sources(source), clear.then(optics))
}

/**
 * [Modifier.glassSurface] for a bleeding bar. The glass is laid out 16 dp past
 * the left, right and top edges while the layout keeps its own measured size,
 * and it renders with [bleed][Modifier.glassSurface] on.
 */
@Composable
fun Modifier.glassBar(
    color: Color,
    zone: GlassZone = GlassZone.Panels,
): Modifier {
    // Remembered without keys: the block captures nothing.
    val bleed: MeasureScope.(Measurable, Constraints) -> MeasureResult = remember {
        { measurable, constraints ->
            val extend = 16.dp.roundToPx()
            // The glass is measured 32 dp wider and 16 dp taller than the slot and placed 16 dp up
            // and left, so it overhangs the left, right and top edges while the bottom stays
            // aligned. Sizes come from the max constraints, so the bar fills all the space it is
            // offered.
            val placeable = measurable.measure(
                Constraints.fixed(
                    constraints.maxWidth + 2 * extend,
                    constraints.maxHeight + extend,
                ),
            )
            // Reports the original size, so siblings are laid out as if the bar had not grown.
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeable.place(-extend, -extend)
            }
        }
    }
    return layout(bleed)
        .glassSurface(RoundedCornerShape(0.dp), color, bleed = true, zone = zone)
}

/**
 * Renders [content] as if off glass: no glass source, no bar insets and no bar glass.
 */
@Composable
fun OnGlass(content: @Composable () -> Unit) {
    // Without a source, glassHere is false and glassSurface falls back to plain fills.
    CompositionLocalProvider(
        LocalGlassState provides null,
        LocalBarInsets provides BarInsets(),
        LocalBarGlass provides null,
    ) { content() }
}

/**
 * Every chat / agent bubble: frosts its own rounded rect and tints it by the role
 * colour, same as panels get via [glassSurface] — but with no bleed, using the
 * bubble prefs from [LocalBubbleGlass]. Without glass it is a plain [color]
 * surface.
 */
@Composable
fun AgentSurface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape,
    color: Color,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val prefs = LocalBubbleGlass.current
    val frosted = glassHere(prefs)
    // The glass modifier is applied after the caller's modifier.
    val glassMod = if (frosted) Modifier.glassSurface(shape, color, glass = prefs) else Modifier
    // The Surface is transparent when frosted, so the glass fill underneath shows.
    val bg = if (frosted) Color.Transparent else color
    val fg = contentColorFor(color)
    val mod = modifier.then(glassMod)
    if (onClick != null) {
        Surface(onClick = onClick, modifier = mod, shape = shape, color = bg, contentColor = fg, content = content)
    } else {
        Surface(modifier = mod, shape = shape, color = bg, contentColor = fg, content = content)
    }
}

/**
 * A floating surface: a spread shadow beneath it, a glass or gradient fill, a
 * shine and a light rim.
 */
@Composable
fun Modifier.floatingGlass(
    shape: Shape,
    elevation: Dp = FLOATING_GLASS_ELEVATION,
): Modifier {
    // Dark-ness comes from the app tokens; without tokens, from the surface
    // colour's luminance.
    val tokens = LocalAppTokens.current
    val dark = tokens?.dark ?: (MaterialTheme.colorScheme.surface.luminance() < 0.5f)
    // Top and bottom of the fill's vertical gradient; the bottom colour also tints
    // the glass fill.
    val fill = if (dark) Color(0xBD56566A) else Color.White.copy(alpha = 0.86f)
    val fillBottom = if (dark) Color(0xAD343442) else Color.White.copy(alpha = 0.68f)
    val facet = Color.White.copy(alpha = if (dark) 0.10f else 0.60f)
    val shadowColor = if (dark) Color.Black.copy(alpha = 0.50f) else Color(0xFF0E1850).copy(alpha = 0.22f)
    // Only rounded shapes can take glass, because glassSurface needs a RoundedCornerShape. Other
    // shapes get the gradient.
    val glassShape = glassHere() && shape is RoundedCornerShape
    val withShadow = floatingShadow(shape, shadowColor, elevation)
    val withFill = if (glassShape) {
        // A 0.6 floor keeps the fill mostly opaque. At the default 0.35 opacity its tint alpha is
        // 0.584.
        Modifier.glassSurface(shape, fillBottom, minOpacity = 0.6f)
    } else {
        Modifier.background(Brush.verticalGradient(listOf(fill, fillBottom)), shape)
    }
    return withShadow.then(withFill)
        .glassShine(shape)
        // A light rim around the edge.
        .border(BorderStroke(1.dp, facet), shape)
}

/**
 * A spread shadow around [shape]: ten stacked copies of the shape, each larger
 * and fainter than the last, shifted down by [FLOATING_SHADOW_DROP] of the
 * elevation and reaching out [FLOATING_SHADOW_SPREAD] of it. The surface's own
 * outline is clipped out, so nothing is drawn under the surface.
 */
private fun Modifier.floatingShadow(
    shape: Shape,
    color: Color,
    elevation: Dp,
): Modifier {
    // No shadow at zero elevation.
    if (elevation <= 0.dp) return this
    return drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val surface = Path().apply { addOutline(outline) }
        val reach = elevation.toPx() * FLOATING_SHADOW_SPREAD
        val drop = elevation.toPx() * FLOATING_SHADOW_DROP
        val steps = 10
        // (ring path, colour): the outer ring is faintest and the inner
        // rings stack thicker toward the surface, which reads as a falloff.
        val bands =
            (steps downTo 1).map { i ->
                val spread = reach * i / steps
                val rect =
                    Rect(
                        -spread,
                        -spread + drop,
                        size.width + spread,
                        size.height + spread + drop,
                    )
                val ringOuter = Path().apply { addOutline(shape.createOutline(rect.size, layoutDirection, this@drawWithCache)) }
                // The outline is built at the origin; move it to the rect's position.
                ringOuter.translate(rect.topLeft)
                // Band alpha is color.alpha × 0.16 × (1 − (i − 1) / 10). At 0.5 alpha the
                // outermost ring (i = 10) gets 0.008 and the innermost (i = 1) gets 0.08. The
                // inner rings also lie under every outer one, which deepens the falloff.
                ringOuter to (color.copy(alpha = color.alpha * 1.6f / steps * (1f - (i - 1f) / steps)))
            }
        onDrawBehind {
            // Difference clipping keeps every band out of the surface outline, so a translucent
            // fill never shows shadow through itself.
            clipPath(surface, ClipOp.Difference) {
                bands.forEach { (ring, bandColor) ->
                    drawPath(ring, bandColor)
                }
            }
        }
    }
}

/**
 * How far past the shape [floatingShadow] can reach: its spread plus its drop.
 */
fun floatingShadowReach(elevation: Dp): Dp = elevation * 2.2f

/**
 * Spread plus drop must stay equal to the 2.2 factor in floatingShadowReach.
 */
private val FLOATING_SHADOW_SPREAD = 1.6f
private val FLOATING_SHADOW_DROP = 0.6f

// Glass source z-index for [GlassVeil] content.
private const val GLASS_VEIL_LEVEL = 1.5f

/** Default elevation for [floatingGlass]. */
val FLOATING_GLASS_ELEVATION = 10.dp
