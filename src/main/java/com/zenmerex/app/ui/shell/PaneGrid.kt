package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zenmerex.app.platform.appDragSource
import com.zenmerex.app.platform.appDropTarget
import com.zenmerex.app.platform.pointerOutsideAppWindows
import com.zenmerex.app.platform.resizeCursor

/**
 * The drag-handle modifier for the chat inside a pane, and the action that
 * closes that pane (null while it is the only one).
 */
internal val LocalPaneHandle = staticCompositionLocalOf<Modifier> { Modifier }
internal val LocalClosePane = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * A pane that lists conversations lets the user open one in a brand-new
 * split: this opens `chatId` in a new pane on the given side of the one the
 * consumer occupies. Null when nothing provides it.
 */
internal val LocalOpenChatBeside = staticCompositionLocalOf<((chatId: String, side: DropSide) -> Unit)?> { null }

/** Pick the side to split on from where the pointer sits in the cell. */
internal fun dropSide(at: Offset, width: Float, height: Float, canSplit: Boolean): DropSide {
    // Also covers an unmeasured cell: bounds start at Rect.Zero, and a zero size would otherwise
    // divide by zero.
    if (!canSplit || width <= 0f || height <= 0f) return DropSide.Center
    // Ratios of the pointer inside the cell, from 0 to 1 on each axis; each edge's distance is the
    // ratio or one minus it. At (30, 200) in a 400×300 cell, x = 0.075 and y ≈ 0.667, so Left
    // (0.075) is nearest and splits; at the centre every distance is 0.5, giving Center. On a tie
    // the earlier entry in the list wins.
    val x = at.x / width
    val y = at.y / height
    val nearest = listOf(
        DropSide.Left to x,
        DropSide.Right to 1f - x,
        DropSide.Top to y,
        DropSide.Bottom to 1f - y,
    ).minBy { it.second }
    // Only a drag near an actual edge splits; the middle replaces the chat,
    // so the common drop never silently reshapes the grid.
    return if (nearest.second < 0.25f) nearest.first else DropSide.Center
}

/**
 * The recursive chat-pane grid: a chat is a draggable tile. Each leaf is
 * rendered by [content]; dividers between siblings are draggable to resize.
 * Drop a tile's drag handle on another tile to split it.
 */
@Composable
internal fun PaneGrid(
    panes: ChatPanes,
    onFocus: (paneId: Int) -> Unit,
    onResize: (nodeId: Int, dividerIndex: Int, delta: Float) -> Unit,
    onDrop: (targetPaneId: Int, side: DropSide, chatId: String) -> Unit,
    onClose: (paneId: Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Move/reorder ops for panes living in this grid; null disables them. */
    moves: PaneMoves? = null,
    /**
     * Bottom window insets (keyboard + gesture nav) that only the last row of
     * a vertical split pads for; the rows above it consume them. Empty by
     * default.
     */
    bottomInset: WindowInsets = WindowInsets(0, 0, 0, 0),
    content: @Composable (PaneLeaf) -> Unit,
) {
    // Remembered identity for this grid. Drag handles compare it with === to tell a move inside
    // this grid from a drop coming from another grid.
    val grid = remember { Any() }
    val ctx = PaneCellEnv(grid, panes, onFocus, onDrop, onClose, moves, bottomInset, content)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        PaneNodeView(panes.root, onResize, ctx)
    }
}

@Composable
private fun PaneNodeView(
    node: PaneNode,
    onResize: (nodeId: Int, dividerIndex: Int, delta: Float) -> Unit,
    ctx: PaneCellEnv,
) {
    // Recurses until leaves; every split lays its children out in its own Row or Column.
    when (node) {
        is PaneLeaf -> PaneCell(node, ctx)
        is PaneSplit -> {
            // Track this split's extent (height for a vertical/main split,
            // width for a side-by-side one) so a drag delta in px maps to a
            // weight fraction. Seeded to 1 so a pre-measure drag is harmless.
            var extent by remember { mutableIntStateOf(1) }
            // 6dp so a parked pointer has something to hit.
            fun Modifier.divider(): Modifier = then(
                if (node.vertical) Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                else Modifier
                    .fillMaxHeight()
                    .width(6.dp)
            )
            if (node.vertical) {
                // A drag of 30px on a 600px column passes 0.05 to onResize. The divider before
                // child i sits between children i-1 and i, so n children give dividers 0 to n-2.
                Column(Modifier.fillMaxSize().onSizeChanged { extent = it.height }) {
                    node.children.forEachIndexed { i, child ->
                        if (i > 0) {
                            // Hit-target + cursor only — the visible edge
                            // comes from the line inside, not a filled bar.
                            Box(
                                Modifier
                                    .divider()
                                    .resizeCursor(vertical = true)
                                    .draggable(
                                        state = rememberDraggableState { deltaPx ->
                                            onResize(node.id, i - 1, deltaPx / extent.coerceAtLeast(1))
                                        },
                                        orientation = Orientation.Vertical,
                                    )
                                    .semantics { contentDescription = "Граница между чатами" },
                            ) {
                                HorizontalDivider(Modifier.align(Alignment.Center))
                            }
                        }
                        // Only the LAST row sits flush at the bottom, so it keeps the
                        // keyboard/nav inset; the rows above consume it and do not pad
                        // for it. See PaneGrid.bottomInset.
                        val isLast = i == node.children.lastIndex
                        // weights is indexed by child position, so it must have an entry for every
                        // child.
                        Box(
                            Modifier
                                .weight(node.weights[i])
                                .fillMaxWidth()
                                .then(if (isLast) Modifier else Modifier.consumeWindowInsets(ctx.bottomInset)),
                            contentAlignment = Alignment.TopStart,
                        ) { PaneNodeView(child, onResize, ctx) }
                    }
                }
            } else {
                Row(Modifier.fillMaxSize().onSizeChanged { extent = it.width }) {
                    node.children.forEachIndexed { i, child ->
                        if (i > 0) {
                            // Divider drags across a row move horizontally and use width as the
                            // extent.
                            Box(
                                Modifier
                                    .divider()
                                    .resizeCursor(vertical = false)
                                    .draggable(
                                        state = rememberDraggableState { deltaPx ->
                                            onResize(node.id, i - 1, deltaPx / extent.coerceAtLeast(1))
                                        },
                                        orientation = Orientation.Horizontal,
                                    )
                                    .semantics { contentDescription = "Граница между чатами" },
                            ) {
                                VerticalDivider(Modifier.align(Alignment.Center))
                            }
                        }
                        // In a row every child reaches the bottom edge, so none of them consumes
                        // the bottom inset.
                        Box(
                            Modifier
                                .weight(node.weights[i])
                                .fillMaxHeight(),
                            contentAlignment = Alignment.TopStart,
                        ) { PaneNodeView(child, onResize, ctx) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PaneCell(leaf: PaneLeaf, ctx: PaneCellEnv) {
    val panes = ctx.panes
    val grid = ctx.grid
    // This cell's pixel bounds (root coords) so the cross-window hit-test can
    // map the pointer to a side. Updated on layout; read at drop/hover time.
    val bounds = remember { mutableStateOf(Rect.Zero) }
    // Null means no drag is hovering, so no preview is drawn.
    val hoverSide = remember { mutableStateOf<DropSide?>(null) }
    // Focus and close only mean something once there are two or more panes.
    val multiple = panes.leaves.size > 1
    val focused = multiple && leaf.id == panes.focused
    val focusColor = MaterialTheme.colorScheme.primary
    // With a single pane there is nothing to close or focus, so the close
    // action and the focus ring stay off.
    val acceptDrop: (String) -> Boolean = remember(ctx) {
        { p -> p.startsWith("chat:") || p.startsWith("pane:") || (ctx.moves != null && p.startsWith("tab:")) }
    }
    // What a drag here would do, keyed by where in THIS cell the pointer sits:
    // the live "drop here → split this side" preview, for ANY payload
    // (chat / pane / tab) so a tab hovers the same split a pane does.
    val onHover: (String?, Offset?) -> Unit = remember(ctx, grid, leaf, panes) {
        { p, l ->
            hoverSide.value = if (p != null && l != null) sideAt(ctx, grid, leaf, panes, bounds, p, l) else null
        }
    }
    val onDrop: (String, Offset) -> Boolean = remember(ctx, grid, leaf, panes) {
        { p, l -> acceptDrop(ctx, leaf, grid, panes, bounds, p, l) }
    }
    // Drag-to-move. The source payload is a live `pane:<token>` handle: the
    // drag carries the leaf and the grid. A reorder's finalize keeps+moves;
    // a tear-off takes it out of the grid. Both share the token.
    val moves = ctx.moves
    // Without moves the chat gets no drag handle, so its pane cannot be dragged out or reordered.
    val dragMod = if (moves != null) {
        val movesLocal = moves
        val onSource = remember(grid, leaf, movesLocal) {
            {
                // Each drag start gets a fresh token, and the payload carries only that token, so
                // sideAt and acceptDrop look the drag up by it.
                val token = PaneDrag.start(grid, leaf, movesLocal.release(leaf))
                "pane:${token.token}"
            }
        }
        val onEnd = remember(grid, leaf, movesLocal) {
            { completed: Boolean ->
                val dragged = PaneDrag.current
                // Every cell gets this callback; only the cell whose leaf started the drag in this
                // grid acts on it.
                if (dragged != null && dragged.grid === grid && dragged.leaf.id == leaf.id) {
                    // Torn off = NOT consumed by any drop target (completed)
                    // AND released outside every app window.
                    if (!dragged.taken && !completed && pointerOutsideAppWindows()) {
                        // Torn off: ask the host and only take it out on
                        // acceptance. A denied/failed tear-off must not have
                        // already released the source chat.
                        movesLocal.onTornOff(leaf) { dragged.take() }
                    }
                }
                // Cleared on every drag end, matched or not, so a finished drag never leaves a
                // live handle behind.
                PaneDrag.current = null
            }
        }
        Modifier.appDragSource(onSource, onEnd)
    } else Modifier
    // Null tells the chat inside that there is nothing to close.
    val closeLeaf: (() -> Unit)? =
        if (!multiple) null else remember(ctx, leaf) { { ctx.onClose(leaf.id) } }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { bounds.value = it.boundsInRoot() }
            // Focus this pane as soon as the pointer presses it (Initial
            // pass), keyed by the leaf id.
            .pointerInput(leaf.id) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees the press before the chat's own handlers, and the
                        // event is not consumed, so the chat still gets it. The loop runs until
                        // pointerInput restarts on a new leaf id.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press) ctx.onFocus(leaf.id)
                    }
                }
            }
            // Any tile dropped/hovered here → split this pane by the side
            // under the pointer, live-previewing the resulting halves as it
            // hovers.
            .appDropTarget(acceptDrop, onHover, onDrop)
            .semantics { contentDescription = "Чат в сетке" },
        contentAlignment = Alignment.TopStart,
    ) {
        // The drag-handle modifier and the close action ride
        // CompositionLocals for the chat inside.
        CompositionLocalProvider(
            LocalClosePane provides closeLeaf,
            LocalPaneHandle provides dragMod,
        ) { ctx.content(leaf) }
        // Focus marker: a themed ring around THE FOCUSED pane only.
        if (focused) Box(Modifier.matchParentSize().border(2.dp, focusColor.copy(alpha = 0.55f)))
        // Live drop-preview ("drop here → split this side"): while a tile is
        // dragged over this cell, mark the half the drop would split, tinted
        // with the accent, so the preview matches what release would do.
        hoverSide.value?.let { side ->
            val area = when (side) {
                // A side split gives the new pane half the cell, so the preview covers that half.
                DropSide.Left -> Modifier.fillMaxHeight().fillMaxWidth(0.5f).align(Alignment.CenterStart)
                DropSide.Right -> Modifier.fillMaxHeight().fillMaxWidth(0.5f).align(Alignment.CenterEnd)
                DropSide.Top -> Modifier.fillMaxWidth().fillMaxHeight(0.5f).align(Alignment.TopCenter)
                DropSide.Bottom -> Modifier.fillMaxWidth().fillMaxHeight(0.5f).align(Alignment.BottomCenter)
                // Center replaces the chat rather than splitting, so the whole cell is tinted.
                DropSide.Center -> Modifier.fillMaxSize()
            }
            Box(area.background(focusColor.copy(alpha = 0.18f)).border(2.dp, focusColor.copy(alpha = 0.6f)))
        }
    }
}

/** Parse a `pane:<token>` payload to the live drag handle (null if absent). */
private fun paneDrag(payload: String): PaneDrag.Dragged? =
    if (payload.startsWith("pane:")) PaneDrag.find(payload.removePrefix("pane:")) else null

/**
 * The [DropSide] under [at] for cell [leaf] carrying [payload] (live cell
 * `bounds`), or null when that payload cannot settle here (a pane dropped on
 * itself, or a tab the host refuses). Shared by the hover preview and the
 * release so the preview always matches what release does; a same-grid pane
 * drag can always rearrange, so its un-splittable cap never blocks it.
 */
private fun sideAt(
    ctx: PaneCellEnv,
    grid: Any,
    leaf: PaneLeaf,
    panes: ChatPanes,
    bounds: MutableState<Rect>,
    payload: String,
    at: Offset,
): DropSide? {
    // A tab lands only when an unexpired token resolves, moves exist, and canTakeTab is present
    // and returns true. Accepted tabs can always split, whatever the pane cap.
    if (payload.startsWith("tab:")) {
        val tab = TabDrag.find(payload.removePrefix("tab:")) ?: return null
        val moves = ctx.moves ?: return null
        return if (moves.canTakeTab?.invoke(tab) == true) {
            dropSide(at - bounds.value.topLeft, bounds.value.width, bounds.value.height, true)
        } else null
    }
    val payloadDrag = paneDrag(payload)
    val sameGrid = payloadDrag != null && payloadDrag.grid === grid
    // A pane dropped on its own cell has nowhere to go, so it settles nowhere.
    if (sameGrid && payloadDrag!!.leaf.id == leaf.id) return null
    // Bounds are in root coordinates, so subtracting topLeft makes the pointer cell-local. A
    // same-grid move only rearranges existing panes and adds none, so the split cap does not apply
    // to it.
    return dropSide(at - bounds.value.topLeft, bounds.value.width, bounds.value.height, panes.canSplit || sameGrid)
}

/**
 * Settle the payload that [at]/[payload] carry onto this cell and return
 * whether it landed. Same-grid pane drags keep the source and move it; a
 * drag from another grid is attached here and taken from its source.
 */
private fun acceptDrop(
    ctx: PaneCellEnv,
    leaf: PaneLeaf,
    grid: Any,
    panes: ChatPanes,
    bounds: MutableState<Rect>,
    payload: String,
    at: Offset,
): Boolean {
    val dragged = paneDrag(payload)
    val side = sideAt(ctx, grid, leaf, panes, bounds, payload, at)
    // A chat payload always lands; with no side it replaces the chat in this cell.
    if (payload.startsWith("chat:")) {
        ctx.onDrop(leaf.id, side ?: DropSide.Center, payload.removePrefix("chat:"))
    } else if (payload.startsWith("tab:")) {
        val token = payload.removePrefix("tab:")
        val tab = TabDrag.find(token) ?: return false
        if (side == null) return false // leftover or the drop was refused
        // Reported as landed even when moves or onTab is null.
        ctx.moves?.onTab?.invoke(tab, leaf.id, side)
    } else {
        if (dragged == null) return false
        if (side == null) {
            dragged.keep() // cannot settle here — un-hide it
        } else if (dragged.grid === grid) {
            // Kept before the move so the source pane is not taken out of this grid.
            dragged.keep()
            ctx.moves?.onMove?.invoke(dragged.leaf.id, leaf.id, side)
        } else {
            // Attach to this grid first and only then take it from the source, so the chat is
            // never removed before another grid holds it.
            ctx.onDrop(leaf.id, side, dragged.leaf.chat)
            dragged.take() // attached here → take it from the source
        }
    }
    return true
}
