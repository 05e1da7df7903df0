package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.VerticalScrollbarFor
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazePerformanceMode
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeBlurStyleScope
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import kotlin.math.max

private val CLEAR_GAP = 10.dp   // gap kept above a bottom bar in ClearOfBars
private val BAR_BLUR = 22.dp    // blur radius of the bar glass
private val FADE_EDGE = 15.dp   // length of the content fade under the head

// How much of the viewport the floating bars cover, for the content laid out below them.
val LocalBarInsets = compositionLocalOf { BarInsets() }

@Composable
fun barsPadding(horizontal: Dp = 0.dp, top: Dp = 0.dp, bottom: Dp = 0.dp) =
    LocalBarInsets.current.let { PaddingValues(horizontal, it.top + top, horizontal, it.bottom + bottom) }

// Pads the content clear of the bars (with a gap above a bottom bar) and hands it
// zero insets, since the bars are already accounted for.
@Composable
fun ClearOfBars(content: @Composable () -> Unit) {
    val bars = LocalBarInsets.current
    Box(
        Modifier.fillMaxSize()
            .padding(top = bars.top, bottom = bars.bottom + if (bars.bottom > 0.dp) CLEAR_GAP else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) { CompositionLocalProvider(LocalBarInsets provides BarInsets(), content) }
}

// Bottom padding for pages without floating content: the bar inset plus `extra`,
// followed by the navigation bar inset.
@Composable
fun Modifier.clearFoot(extra: Dp = 0.dp) =
    padding(bottom = LocalBarInsets.current.bottom + extra).windowInsetsPadding(WindowInsets.navigationBars)

/** The glass the bars blur from; null outside UnderBars. */
val LocalBarGlass = staticCompositionLocalOf<BarGlass?> { null }

/** Colour of the glass panel the bars sit on; null when there is none. */
val LocalPanelColor = staticCompositionLocalOf<Color?> { null }

/** The backdrop under the bars: the panel colour while on a glass panel, otherwise
 *  the theme background. */
@Composable
fun barBase(): Color = LocalPanelColor.current?.takeIf { LocalOnGlassPanel.current }
    ?: MaterialTheme.colorScheme.background

/** Clips to [shape] and fills with [tint] over the bar glass: a blurred backdrop when
 *  inside UnderBars with effects on, otherwise a flat tinted fill. */
@Composable
fun Modifier.barGlass(
    shape: Shape,
    tint: Color,
    zone: GlassZone = GlassZone.Panels,
    overGlassPanel: Boolean = false,
): Modifier {
    val eff = tint.copy(alpha = barTintAlpha(tint.alpha, glassClear(zone)))
    val glass = LocalBarGlass.current
    // Over a glass panel the panel itself shows through, so no base is laid under the tint.
    val base = if (overGlassPanel) Color.Transparent else glass?.base ?: barBase()
    // Under light effects the blur is skipped even when glass is available.
    if (glass == null || LocalLightEffects.current) {
        // No blur available or wanted: the tint composited over the base.
        return clip(shape).background(eff.compositeOver(base))
    }
    // Without the blur shader the fallback tint is made nearly opaque, except over a glass panel.
    val blurStyle = remember<HazeBlurStyleScope.() -> Unit>(base, eff, overGlassPanel) {
        {
            backgroundColor(base)
            blurRadius(BAR_BLUR)
            noiseFactor(0f)
            colorEffects(listOf(HazeColorEffect.tint(eff)))
            fallbackColorEffect(
                HazeColorEffect.tint(
                    if (overGlassPanel) eff
                    else eff.copy(alpha = max(eff.alpha, 0.94f)),
                ),
            )
        }
    }
    return clip(shape).hazeBlur(HazeInput.Sources(glass.state), HazeBlurStyle(blurStyle), HazePerformanceMode.Performance)
}

/** Lays the content full-bleed under floating bars whose glass blurs it.
 *  - [head]: floats at the top; the content fades out underneath it.
 *  - [top]: docks below the head.
 *  - [bottom]: docks at the bottom, above the [keyboard] inset when that is taller.
 *  The content receives the space the bars take as [LocalBarInsets]. */
@Composable
fun UnderBars(
    modifier: Modifier = Modifier,
    head: (@Composable () -> Unit)? = null,
    top: (@Composable () -> Unit)? = null,
    bottom: (@Composable () -> Unit)? = null,
    keyboard: WindowInsets? = if (bottom != null) WindowInsets.ime else null,
    content: @Composable () -> Unit,
) {
    val hazeState = rememberHazeState()
    val base = barBase()
    // Rebuilt when the backdrop colour changes so the blur base follows theme or panel changes.
    val glass = remember(hazeState, base) { BarGlass(hazeState, base) }
    val outer = LocalBarInsets.current
    // Read at draw time, so updating it from the measure pass needs no recomposition.
    val fade = remember { HeadFade() }
    SubcomposeLayout(modifier) { constraints ->
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        // Width is fixed to the viewport and height may be anything up to it, so each bar takes
        // its own height.
        val unbounded = Constraints(w, w, 0, h)

        // Measures one bar slot at full width; bars get the glass but no insets of their own.
        fun measureSlot(slot: BarSlot, slotContent: (@Composable () -> Unit)?): List<Placeable> {
            if (slotContent == null) return emptyList()
            return subcompose(slot) {
                // Bars get zero insets so barsPadding or a nested UnderBars inside a bar does not
                // pad for the bars themselves.
                CompositionLocalProvider(LocalBarGlass provides glass, LocalBarInsets provides BarInsets()) {
                    // Head and top sit over the content and swallow touches. The bottom slot is
                    // composed as given.
                    if (slot == BarSlot.Bottom) slotContent()
                    else Box(
                        Modifier.takesTouches(),
                        contentAlignment = Alignment.TopStart,
                    ) { slotContent() }
                }
            }.map { it.measure(unbounded) }
        }
        val headP = measureSlot(BarSlot.Head, head)
        val topP = measureSlot(BarSlot.Top, top)
        val bottomP = measureSlot(BarSlot.Bottom, bottom)
        // A slot may emit several roots, and the tallest one counts. An empty slot counts as 0.
        val headH = headP.maxOfOrNull(Placeable::height) ?: 0
        val topH = topP.maxOfOrNull(Placeable::height) ?: 0
        val bottomH = bottomP.maxOfOrNull(Placeable::height) ?: 0
        if (head != null) {
            val total = (headH + topH).toFloat()
            if (topH > 0) {
                // With a top bar the content is already clear a sixth of the way into it. For
                // example, head 48px and top 60px at density 2 give clear 58px and whole 88px (58
                // + 30), capped at 108px.
                fade.clear = headH.toFloat() + topH / 6f
                fade.whole = (fade.clear + FADE_EDGE.toPx()).coerceAtMost(total)
            } else {
                // With the head alone the fade ends FADE_EDGE above its bottom edge. A 48px head
                // at density 2 gives clear 18px and whole 48px.
                fade.clear = (headH - FADE_EDGE.toPx()).coerceAtLeast(0f)
                fade.whole = total
            }
        } else {
            // Zeros make fadeUnderHead draw nothing.
            fade.clear = 0f
            fade.whole = 0f
        }

        // The bottom inset is the taller of the bottom bar and the keyboard.
        val bottomSlot = maxOf(outer.bottom + bottomH.toDp(), (keyboard?.getBottom(this) ?: 0).toDp())
        // Only the part of the bottom slot beyond the outer inset is consumed, because the outer
        // part was consumed further up. For example, outer 0dp, bar 56dp and keyboard 300dp give
        // bottomSlot 300dp, all of it consumed, so insets padding inside the content does not add
        // the keyboard a second time.
        val consumed = PaddingValues(bottom = (bottomSlot - outer.bottom).coerceAtLeast(0.dp))
        // The head and top heights stack on top of any outer top inset.
        val innerBars = BarInsets(outer.top + (topH + headH).toDp(), bottomSlot)
        val contentP = subcompose(BarSlot.Content) {
            CompositionLocalProvider(LocalBarInsets provides innerBars) {
                Box(
                    Modifier.fillMaxSize()
                        .consumeWindowInsets(consumed)
                        .then(if (top != null || bottom != null) Modifier.hazeSource(hazeState) else Modifier)
                        .then(if (head == null) Modifier else Modifier.fadeUnderHead(fade)),
                    contentAlignment = Alignment.TopStart,
                ) { content() }
            }
        }.map { it.measure(Constraints.fixed(w, h)) }

        // Content is placed first so the bars draw over it. Top sits under the head, and the
        // bottom bar is flush with the bottom edge.
        layout(w, h) {
            contentP.forEach { it.place(0, 0) }
            headP.forEach { it.place(0, 0) }
            topP.forEach { it.place(0, headH) }
            bottomP.forEach { it.place(0, h - it.height) }
        }
    }
}

// Consumes all pointer events so touches on a bar don't reach the content below.
private fun Modifier.takesTouches(): Modifier =
    pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }

// Fades the content out towards the top, from fully visible at fade.whole to clear at fade.clear.
private fun Modifier.fadeUnderHead(fade: HeadFade): Modifier =
    graphicsLayer {
        // Offscreen compositing confines the DstIn mask to this layer's own pixels; without it the
        // mask would also erase whatever was drawn behind the content.
        compositingStrategy = CompositingStrategy.Offscreen
    }.drawWithContent {
        drawContent()
        val whole = fade.whole.coerceAtMost(size.height)
        // A zero `whole` (no head, or a zero-height layer) skips the mask entirely.
        if (whole > 0f) {
            // Clamping `clear` into 0..whole keeps the gradient from running backwards.
            val clear = fade.clear.coerceIn(0f, whole)
            // DstIn keeps the content only where the gradient is opaque. The rect covers just the
            // top `whole` pixels, so everything below it is untouched.
            drawRect(
                Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black, startY = clear, endY = whole),
                size = Size(size.width, whole),
                blendMode = BlendMode.DstIn,
            )
        }
    }

/** A full-size list page: the list is padded clear of the bars, [margin] is provided
 *  as the list margin, and a scrollbar runs along the end edge between the bars. */
@Composable
fun PageList(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    margin: Dp = pageMargin,
    top: Dp = 0.dp,
    bottom: Dp = 24.dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: LazyListScope.() -> Unit,
) {
    val bars = LocalBarInsets.current
    Box(modifier, contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalListMargin provides margin) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state,
                contentPadding = barsPadding(horizontal = margin, top = top, bottom = bottom),
                horizontalAlignment = horizontalAlignment,
                content = content,
            )
        }
        // The scrollbar is kept between the bars only. The list's extra top and bottom padding
        // does not shorten it.
        VerticalScrollbarFor(
            state,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = bars.top, bottom = bars.bottom),
        )
    }
}
