package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val EDGE = 56f   // band at either end that means "scroll"
private const val EDGE_SPEED = 24f

class DragSelect(
    private val list: LazyListState,
    private val scope: CoroutineScope,
    private val order: () -> List<String>,
    private val selecting: () -> Set<String>?,
    private val onChange: (Set<String>) -> Unit,
) {
    private val rows = HashMap<String, Rect>()     // where each bubble sits, live
    private var anchor: String? = null             // row the drag started on
    private var base: Set<String> = emptySet()     // selection at touch-down
    private var adding = true                      // true if the anchor wasn't selected at touch-down
    internal var pointer: PointerId? = null        // the finger that started it
    internal var listAt: LayoutCoordinates? = null // the timeline, in the window
    private var listBounds: Rect? = null
    private var lastY = 0f
    private var scroller: Job? = null

    internal fun placedList(c: LayoutCoordinates) {
        listAt = c
        listBounds = c.boundsInWindow()
    }

    internal fun placed(key: String, c: LayoutCoordinates) {
        rows[key] = c.boundsInWindow()
    }

    internal fun gone(key: String) {
        rows.remove(key)
    }

    internal fun start(key: String, by: PointerId) {
        pointer = by
        val cur = selecting() ?: emptySet()
        anchor = key
        base = cur
        adding = key !in cur
        // Toggles the anchor at once, so a touch without movement still flips that row.
        onChange(if (key !in cur) base + key else base - key)
    }

    /** The finger is at [windowY] now, in window coordinates. Extend the
     * selection (or deselection) from the anchor to the bubble under it. */
    internal fun move(windowY: Float) {
        lastY = windowY
        val a = anchor ?: return
        // A finger between bubbles or over none keeps the last selection.
        val hit = rows.entries.firstOrNull { windowY >= it.value.top && windowY < it.value.bottom } ?: return
        val ord = order()
        val i = ord.indexOf(a)
        val j = ord.indexOf(hit.key)
        if (i < 0 || j < 0) return    // keys reshuffled under us — harmless
        // Everything between anchor and hit in list order, either direction: anchor 5, hit 2
        // covers 2..5.
        val band = (minOf(i, j)..maxOf(i, j)).map { ord[it] }.toSet()
        // Always applied to the touch-down selection, so dragging back restores rows the finger
        // passed.
        onChange(if (adding) base + band else base - band)
        edge()
    }

    /** Finger near the list's edge → crawl the list and re-resolve at the same
     * spot, so a selection can run past the visible rows. */
    private fun edge() {
        val r = listBounds ?: return
        val nearTop = lastY < r.top + EDGE
        val nearBottom = lastY > r.bottom - EDGE
        if (!nearTop && !nearBottom) {
            // Leaving the edge band stops any crawl at once.
            scroller?.cancel(); scroller = null; return
        }
        // One crawler at a time; later moves only update lastY, which it rereads.
        if (scroller?.isActive == true) return
        scroller = scope.launch {
            while (isActive && (lastY < r.top + EDGE || lastY > r.bottom - EDGE)) {
                // Near the top scroll forward, near the bottom backward.
                val want = (if (lastY < r.top + EDGE) 1 else -1) * EDGE_SPEED
                // end() clears the anchor, so crawling stops once the drag ends.
                if (anchor == null) break
                if (list.scrollBy(want) == 0f) break    // at either end — stop crawling
                delay(16)
                // Rows shifted under the still finger, so resolve the hit again.
                move(lastY)
            }
        }
    }

    internal fun end() {
        anchor = null
        pointer = null
        scroller?.cancel(); scroller = null
    }
}
