package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.animateZoom
import com.zenmerex.app.ui.common.wheelZoom
import com.zenmerex.app.ui.common.zoomedAbout

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Upper bound for document zoom. */
const val MAX_DOC_ZOOM = 5f

/** Margin around each page. */
val DOC_PAGE_MARGIN = 12.dp

/** Corner shape of a page card. */
private val DOC_PAGE_SHAPE = RoundedCornerShape(4.dp)

/**
 * A scrolling document that zooms: pinch (or ctrl+wheel) zooms about the
 * centroid, horizontal drags pan when zoomed, and double-tap toggles between 1x
 * and [DOUBLE_TAP_ZOOM] at the tap point. [content] is called with the live zoom.
 */
@Composable
fun ZoomableDocument(
    modifier: Modifier = Modifier,
    list: LazyListState = rememberLazyListState(),
    spacing: Dp = 0.dp,
    content: LazyListScope.(zoom: Float) -> Unit,
) {
    var zoom by remember { mutableFloatStateOf(1f) }
    var panX by remember { mutableFloatStateOf(0f) }
    val anchor = remember { PageAnchor() }
    val zoomScope = rememberCoroutineScope()
    val zoomJob = remember { mutableStateOf<Job?>(null) }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val viewW = constraints.maxWidth.toFloat()

        /**
         * Re-anchors the page under [oldCentroid] to stay under [newCentroid] while
         * the zoom becomes [targetZoom], in one step — so pinch stays glued to the
         * fingers and double-tap stays on its tap point.
         */
        fun zoomTo(targetZoom: Float, oldCentroid: Offset, newCentroid: Offset) {
            // Clamping before taking the ratio means a pinch past the limits gives a factor of 1,
            // so the page does not drift.
            val target = targetZoom.coerceIn(1f, MAX_DOC_ZOOM)
            val (item, py) = anchor.under(list, oldCentroid.y)
            // panX is clamped again to the current zoom's range because the viewport width may
            // have shrunk since it was last set.
            val anchored = Offset(-panX.coerceIn(0f, viewW * (zoom - 1f)), py)
            // The factor is relative to the current zoom, e.g. going from 2x to 3x scales by 1.5.
            val next = zoomedAbout(anchored, oldCentroid, newCentroid, target / zoom)
            // Pan runs from 0 to the overflow width, e.g. viewW 400 at 2.5x gives a 1000px column
            // and a pan range of 0 to 600.
            panX = (-next.x).coerceIn(0f, viewW * (target - 1f))
            anchor.ask(list, item, next.y)
            // zoom is assigned last because the clamp and the target / zoom ratio above must use
            // the zoom before this step.
            zoom = target
        }

        // Returns only the part of dx that was applied, so at either edge the rest is reported as
        // unconsumed.
        val scroll = rememberScrollableState { dx ->
            val was = panX.coerceIn(0f, viewW * (zoom - 1f))
            panX = (was - dx).coerceIn(0f, viewW * (zoom - 1f))
            was - panX
        }

        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .pointerInput(list, viewW) {
                    // Double-tap toggles between fit zoom and DOUBLE_TAP_ZOOM on the tap point.
                    detectTapGestures(
                        onDoubleTap = { at ->
                            val target = if (zoom > 1f) 1f else DOUBLE_TAP_ZOOM
                            zoomJob.value?.cancel()
                            zoomJob.value = zoomScope.launch {
                                // Passing the same point as old and new centroid on every frame
                                // keeps the tap point fixed on screen.
                                animateZoom(zoom, target) { zoomTo(it, at, at) }
                            }
                        },
                    )
                }
                .pointerInput(list, viewW) {
                    // Pinch: two or more pressed pointers zoom about their centroid.
                    awaitEachGesture {
                        // The Initial pass lets the pinch see pointers before the list's scrolling
                        // and the tap detector, even if the down was already consumed.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        var event = awaitPointerEvent(PointerEventPass.Initial)
                        while (event.changes.any { it.pressed }) {
                            // A single pointer is left unconsumed so the list can still scroll it
                            // vertically.
                            if (event.changes.count { it.pressed } >= 2) {
                                // A running double-tap animation is cancelled so it does not fight
                                // the fingers.
                                zoomJob.value?.cancel()
                                // The previous and current centroids both go to zoomTo, so moving
                                // both fingers pans as well as zooms.
                                val old = event.calculateCentroid(useCurrent = false)
                                val new = event.calculateCentroid(useCurrent = true)
                                // A centroid is unspecified when no pointer is pressed in that
                                // frame, so that frame is skipped.
                                if (old.isSpecified && new.isSpecified) {
                                    zoomTo(zoom * event.calculateZoom(), old, new)
                                }
                                // Consuming the changes stops the list from also scrolling during
                                // a pinch.
                                event.changes.forEach { it.consume() }
                            }
                            event = awaitPointerEvent(PointerEventPass.Initial)
                        }
                    }
                }
                .pointerInput(list, viewW) {
                    // Ctrl+wheel zooms toward the cursor.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                            if (event.type == PointerEventType.Scroll && event.keyboardModifiers.isCtrlPressed) {
                                // Scroll events with no changes are skipped.
                                val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: continue
                                if (dy != 0f) {
                                    zoomJob.value?.cancel()
                                    // Using the cursor as both centroids pins the content under
                                    // it.
                                    val at = event.changes.first().position
                                    zoomTo(zoom * wheelZoom(dy), at, at)
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    }
                }
                // Pan within the page when zoomed; a swipe at fit zoom stays vertical.
                .scrollable(scroll, Orientation.Horizontal, enabled = zoom > 1f),
        ) {
            LazyColumn(
                state = list,
                modifier = Modifier
                    .fillMaxHeight()
                    .layout { measurable, constraints ->
                        // Pages are laid out zoom times viewport-wide and shifted
                        // left by the pan.
                        val w = (viewW * zoom).roundToInt()
                        // The child gets a fixed width of zoom times the viewport, while this node
                        // still reports only the viewport size.
                        val placeable = measurable.measure(Constraints.fixed(w, constraints.maxHeight))
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            // max(0, …) keeps the upper bound non-negative when rounding makes w
                            // smaller than the viewport.
                            placeable.place(-panX.roundToInt().coerceIn(0, max(0, w - constraints.maxWidth)), 0)
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                content(zoom)
            }
        }
    }
}

/** The themed background behind the document pages. */
@Composable
fun documentGround(): Color = MaterialTheme.colorScheme.background

/**
 * One page card: white, with a side margin that widens with zoom; the first page
 * gets a top margin and the last one extra room at the bottom.
 */
@Composable
fun DocumentPage(
    index: Int,
    count: Int,
    zoom: Float,
    ratio: Float,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(
                start = DOC_PAGE_MARGIN * zoom,
                end = DOC_PAGE_MARGIN * zoom,
                top = if (index == 0) DOC_PAGE_MARGIN else 0.dp,
                bottom = if (index == count - 1) DOC_PAGE_MARGIN + 56.dp else 0.dp,
            ),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f / ratio)
                // Thin shadow under the page card.
                .shadow(elevation = 1.dp, shape = DOC_PAGE_SHAPE)
                .clip(DOC_PAGE_SHAPE)
                .background(Color.White),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}

/** Zoom that a double-tap jumps to from fit zoom. */
private const val DOUBLE_TAP_ZOOM = 2.5f
