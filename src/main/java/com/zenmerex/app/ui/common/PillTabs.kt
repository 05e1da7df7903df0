package com.zenmerex.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * This is the duration of both the x and width glides, in milliseconds.
 */
const val PILL_STEP_MS = 160

private const val BAR_TRACK_TINT = 0.72f

/**
 * A tab row whose selection is a glass "pill" that slides between the entries.
 *
 * The content is supplied by [tab]: this composable owns geometry and motion, the caller owns content.
 */
@Composable
fun PillTabs(
    count: Int,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Let a row with more tabs than fit pan horizontally. */
    scroll: ScrollState = rememberScrollState(),
    /** A rounded track the pills glide on. */
    track: Boolean = true,
    /** Render the track as liquid glass. */
    glass: Boolean = glassHere(),
    /** Extra modifier on the row of tabs. */
    rowModifier: Modifier = Modifier,
    /** Let a finger drag pan the row. */
    dragToScroll: Boolean = true,
    /** The tab's content; [selected] is the one under the pill. */
    tab: @Composable (index: Int, selected: Boolean) -> Unit,
) {
    val density = LocalDensity.current
    val rects = remember { mutableStateMapOf<Int, Rect>() }
    var overlay by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val rx = remember { Animatable(0f) }
    val rw = remember { Animatable(0f) }
    // Tracks which `selected` the current rx/rw were settled onto, so a *new* target is recognised as a
    // move (and glides) while a pure remeasure of the same target is not.
    val settledFor = remember { mutableIntStateOf(-1) }
    val tx = rects[selected]
    LaunchedEffect(selected, tx) {
        tx ?: return@LaunchedEffect
        // A width of zero means the pill has never been placed, so there is nothing to glide from.
        if (rw.value == 0f || settledFor.intValue == selected) {
            // First placement, or a remeasure of the selection it is already parked on: snap. Only a
            // *different* selected is a move (and glides).
            rx.snapTo(tx.left); rw.snapTo(tx.width); settledFor.intValue = selected
        } else {
            // This is recorded before the glide starts. If the rect changes mid-glide while the
            // selection stays the same, the restarted effect cancels both animations and snaps
            // onto the new rect.
            settledFor.intValue = selected
            val spec = tween<Float>(PILL_STEP_MS, easing = FastOutSlowInEasing)
            // The x and width animations run in parallel as children of the effect. A change of
            // either key cancels them together.
            launch { rx.animateTo(tx.left, spec) }
            launch { rw.animateTo(tx.width, spec) }
        }
    }

    // Keep the active tab scrolled into view as the selection moves.
    var rowPx by remember { mutableIntStateOf(0) }
    LaunchedEffect(selected, tx, rowPx) {
        tx ?: return@LaunchedEffect
        // The viewport has not been measured yet, and with zero width every tab would look
        // off-screen.
        if (rowPx <= 0) return@LaunchedEffect
        val pad = with(density) { 24.dp.toPx() }
        // The left target is floored at 0 so the 24 dp margin cannot ask for a negative scroll.
        if (tx.left - pad < scroll.value) scroll.animateScrollTo(maxOf((tx.left - pad).roundToInt(), 0))
        else if (tx.right + pad > scroll.value + rowPx) scroll.animateScrollTo((tx.right + pad - rowPx).roundToInt())
    }

    // The pill and the track take their look from the surface the bar sits on: the bars' base on a glass
    // panel over the shell wallpaper, else the page background.
    val onGlassPanel = if (LocalShellWallpaper.current) LocalOnGlassPanel.current else false
    // The luminance of this base decides between the dark and light pill looks.
    val base = if (onGlassPanel) barBase() else MaterialTheme.colorScheme.background
    val look = pillGlass(base)
    val pillShape = RoundedCornerShape(22.dp)

    Box(
        modifier = modifier
            .then(
                if (track) Modifier.glassTrack(RoundedCornerShape(26.dp), glass, onGlassPanel) else Modifier,
            )
            .clip(RoundedCornerShape(26.dp))
            // Measure the clipped viewport for the active-into-view scroll target (see `rowPx` above).
            .onSizeChanged { rowPx = it.width },
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .sideways(scroll, dragToScroll)
                .padding(4.dp)
                .onPlaced { overlay = it },
            propagateMinConstraints = true,
        ) {
            // The glass pill, gliding behind the tabs.
            if (rw.value > 0f && tx != null) {
                Box(
                    Modifier
                        .offset { IntOffset(rx.value.roundToInt(), tx.top.roundToInt()) }
                        .wrapContentSize(Alignment.TopStart)
                        .size(with(density) { rw.value.toDp() }, with(density) { (tx.bottom - tx.top).toDp() })
                        .pillGlassFill(pillShape, look),
                )
            }
            // The tab content sits above the pill so it stays crisp and tappable: tabs side by side, each
            // centred vertically in the row.
            Layout(
                content = {
                    for (i in 0 until count) {
                        Box(
                            Modifier.onPlaced { c ->
                                val o = overlay ?: return@onPlaced
                                // Rects are kept in the overlay's coordinate space, which is also
                                // the space the pill is offset in. Until the overlay is known, no
                                // rect is recorded, so tx stays null and neither the pill nor the
                                // effects run.
                                rects[i] = Rect(o.localPositionOf(c, Offset.Zero), c.size.toSize())
                            },
                            contentAlignment = Alignment.Center,
                            propagateMinConstraints = true,
                        ) { tab(i, i == selected) }
                    }
                },
                modifier = rowModifier,
            ) { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
                // The reported width is clamped to the constraints, but children are still placed
                // end to end at full width.
                val width = placeables.sumOf { it.width }.coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = (placeables.maxOfOrNull { it.height } ?: 0)
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    var x = 0
                    placeables.forEach {
                        it.placeRelative(x, (height - it.height) / 2)
                        x += it.width
                    }
                }
            }
        }
    }
}

/**
 * The app's rule for sizing peer tabs in one row: when every tab fits an equal share of the room, the
 * tabs take equal shares; otherwise each keeps its natural width plus an equal cut of the spare room, or
 * its natural width alone when the row overflows.
 */
internal fun tabWidths(natural: List<Int>, room: Int, gap: Int): List<Int> {
    // An empty list, or no room measured yet, returns the natural widths unchanged.
    if (natural.isEmpty() || room <= 0) return natural
    val total = room - gap * (natural.size - 1)
    val share = total / natural.size
    if (natural.any { it > share }) {
        // Some tab is wider than its share: keep natural widths and deal out what is left over.
        val spare = total - natural.sum()
        // The row overflows, so no tab is shrunk below its natural width and the caller has to
        // scroll.
        if (spare < 0) return natural
        val each = spare / natural.size
        // Tabs wider than their share keep natural width; the spare room is split evenly, and the
        // remainder (spare % count) goes one pixel each to the first tabs. Example: natural [40,
        // 120, 60], room 301, gap 10 gives total 281 and spare 61, so each gains 20 and the first
        // gains 1 more: [61, 140, 80], summing to 281.
        return natural.mapIndexed { i, w -> w + each + if (i < spare - natural.size * each) 1 else 0 }
    }
    // Equal shares, with the remainder (total % count) given one pixel each to the leading tabs.
    // Example: three tabs, room 300, gap 10 gives total 280 and share 93, so the result is [94,
    // 93, 93].
    return List(natural.size) { (if (it < total - natural.size * share) 1 else 0) + share }
}

// Pill colours for the surface underneath: a faint light pill on dark grounds, a brighter pill that also
// casts a shadow on light ones.
@Composable internal fun pillGlass(under: Color = MaterialTheme.colorScheme.background): PillGlass =
    if (under.luminance() < 0.5f) PillGlass(
        Color.White.copy(alpha = 0.07f),
        Color.White.copy(alpha = 0.15f),
        Color.White.copy(alpha = 0.16f),
        shadow = false,
    ) else PillGlass(
        Color.Black.copy(alpha = 0.05f),
        Color.White.copy(alpha = 0.92f),
        Color.White.copy(alpha = 0.7f),
        shadow = true,
    )

/**
 * The pill's body: an elevation shadow when [look] asks for one, the flat fill and a shine fading out
 * from the top.
 */
internal fun Modifier.pillGlassFill(shape: RoundedCornerShape, look: PillGlass): Modifier =
    then(
        if (look.shadow) Modifier.graphicsLayer {
            shadowElevation = 3.dp.toPx()
            // The shape gives the shadow its outline. Clipping is left off here because the
            // following clip(shape) does it, and clipping the layer would cut the shadow.
            this.shape = shape; clip = false
            spotShadowColor = Color.Black.copy(alpha = 0.18f)
            ambientShadowColor = Color.Black.copy(alpha = 0.08f)
        } else Modifier,
    )
        .clip(shape)
        .background(look.pill)
        .background(Brush.verticalGradient(0f to look.shine, 0.55f to Color.Transparent))

/**
 * Fade the edges a scrollable can still scroll toward, to signal more content. Offscreen-composited so
 * `DstIn` masks the content only, not the parent's backdrop.
 */
fun Modifier.fadingEdges(scroll: ScrollableState, width: Dp = 24.dp, vertical: Boolean = false): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val length = if (vertical) size.height else size.width
            // The fade is capped at a third of the length so the two bands never meet. Example: at
            // 24 dp and density 3 the fade is 72 px, and a 150 px row caps it at 50 px.
            val fade = width.toPx().coerceAtMost(length / 3f)
            // The band runs from transparent at the edge to opaque inward, and is drawn only while
            // scrolling back is possible.
            if (scroll.canScrollBackward) drawEdge(vertical, fade, 0f, Color.Transparent, Color.Black)
            if (scroll.canScrollForward) drawEdge(vertical, fade, length - fade, Color.Black, Color.Transparent)
        }

// Masks a band of [fade] px starting at [origin] with a gradient from [head] to [tail].
private fun ContentDrawScope.drawEdge(vertical: Boolean, fade: Float, origin: Float, head: Color, tail: Color) {
    val brush = if (vertical) Brush.verticalGradient(0f to head, 1f to tail, startY = origin, endY = origin + fade)
    else Brush.horizontalGradient(0f to head, 1f to tail, startX = origin, endX = origin + fade)
    val topLeft = if (vertical) Offset(0f, origin) else Offset(origin, 0f)
    val sz = if (vertical) Size(size.width, fade) else Size(fade, size.height)
    // DstIn keeps the content only where the gradient is opaque, so the transparent end hides the
    // edge.
    drawRect(brush, topLeft = topLeft, size = sz, blendMode = BlendMode.DstIn)
}

/**
 * The pill TRACK: the bars' glass with a shine when a bar glass is active, liquid glass when [glass] is
 * on, otherwise a plain fill.
 */
@Composable
fun Modifier.glassTrack(shape: RoundedCornerShape, glass: Boolean = glassHere(), onWindowPanel: Boolean = false): Modifier {
    val base = if (onWindowPanel) barBase() else MaterialTheme.colorScheme.background
    val look = pillGlass(base)
    val barsGlass = LocalBarGlass.current
    return when {
        // Bar glass takes precedence over the [glass] flag. The window-panel case is checked first
        // because it tints from the panel base rather than barBase().
        barsGlass != null && onWindowPanel ->
            barGlass(shape, base.copy(alpha = 0.4f), overGlassPanel = true).background(look.track, shape).glassShine(shape)
        barsGlass != null ->
            barGlass(shape, barBase().copy(alpha = BAR_TRACK_TINT)).background(look.track, shape).glassShine(shape)
        glass -> glassSurface(shape, base, zone = GlassZone.Panels).background(look.track, shape)
        else -> clip(shape).background(look.track)
    }
}

/**
 * A selectable text tab — color + weight only, no fill (the gliding [PillTabs] pill marks the selection).
 */
@Composable
fun PillTab(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    count: Int? = null,
) {
    val fg = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // Taller hit target, announced as a selectable tab.
    Box(
        modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable(role = Role.Tab, onClick = withTick(onClick))
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text is kept on one line so the tab's natural width is the full title, which the
            // pill and scroll targets rely on.
            AppText(title, color = fg, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, softWrap = false, maxLines = 1)
            if (count != null) AppText(" $count", color = fg.copy(alpha = 0.7f), fontSize = 13.sp, softWrap = false, maxLines = 1)
        }
    }
}
