/*
 * Draws a horizontally scrolling row of chat tabs, with a fixed new-tab button beside it, and
 * makes the whole strip both a drag source for tabs and a drop target for tabs, panes and chats.
 * While something hovers, onHover writes the landing slot, the hovered tab and the chat-over-strip
 * flag into remembered state. Each recomposition turns that slot into per-tab sideways offsets
 * through shiftOf. Tab rects, measured by onGloballyPositioned, feed both hover hit-testing and
 * handleDrop, which dispatches on the key's "chat:", "pane:" or "tab:" prefix to the caller's
 * callbacks. A tab drag is registered by TabDrag.start inside the key lambda, and TabDrag.current
 * is set to null when that drag ends.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.platform.appDragSource
import com.zenmerex.app.platform.appDropTarget
import com.zenmerex.app.platform.onMiddleClick
import com.zenmerex.app.platform.pointerOutsideAppWindows
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Reorder
import com.zenmerex.app.ui.common.animatedShift
import com.zenmerex.app.ui.common.panelPart
import com.zenmerex.app.ui.common.sideways

import kotlinx.serialization.json.JsonObject

/** Tab strip. The active tab is filled; each tab has a 14dp close button.
 *  Scrolls horizontally when tabs no longer fit.
 *
 *  Dragging a tab makes the others ease aside to show where it will land. */
@Composable
fun ChatTabStrip(
    tabs: ChatTabs,
    /** Distinguishes our own strip from strips in other windows, so a drag can
     *  tell a reorder from a move. */
    window: Any,
    chatTitle: (String) -> String,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onNew: () -> Unit,
    /** A chat was dropped onto this strip: the id of the tab under the drop
     *  point (null if none) and the chat. */
    onChatToTab: (Int?, String) -> Unit,
    /** A tab was dropped onto this strip: `(tab, index, sameWindow)`. */
    onTabArrived: (ChatTab, Int, Boolean) -> Unit,
    /** The tab left this strip (moved out / torn off): drop our pointer to it. */
    onTabLeft: (Int) -> Unit,
    onTornOff: (ChatTab) -> Unit,
    /** A pane was dropped onto this strip: its chat and the slot it landed in. */
    onPaneArrived: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Goodwill check: may this tab be taken from its window? */
    canTake: (ChatTab) -> Boolean = { true },
) {
    // Root-relative tab rects, for hit-testing a window-relative drop point.
    val rects = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateMapOf<Int, Rect>() }
    // Which slot a tab or pane hovering this strip would land in.
    var hoverAt by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }
    // The tab a dragged chat is hovering over.
    var draggingTabId by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }
    // A chat hovers the strip but no tab in it.
    var acceptsChat by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // Used at 0.22 alpha to tint a tab that a chat hovers and the new-tab button.
    val accent = MaterialTheme.colorScheme.primary
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Matches the 2dp horizontal padding on each side of every tab, so adjacent tabs sit 4dp apart
    // and the reorder offsets line up with the real spacing.
    val gapPx = with(density) { 4.dp.toPx() }
    /** Assumed width of a tab dragged in from elsewhere, whose width we don't
     *  know; see [Reorder.opening]. */
    val unknownWidthPx = with(density) { 120.dp.toPx() }

    /** The tab being dragged, only while something hovers this strip and the
     *  tab sits in THIS strip. */
    val dragged = if (hoverAt == null) null else TabDrag.current?.takeIf { d ->
        d.window == window && tabs.tabs.any { it.id == d.tab.id }
    }?.tab
    // This can't be -1, because dragged already requires the tab to be in tabs.tabs. It is null
    // when nothing hovers or when the dragged tab belongs to another strip, and shiftOf then opens
    // a gap instead of reordering.
    val draggingIndex = dragged?.let { tabs.tabs.indexOfFirst { t -> t.id == it.id } }

    // Measured tab widths, for the reorder shifts.
    val widths = tabs.tabs.map { rects[it.id]?.let { r -> r.right - r.left } ?: 0f }

    // Which drops this strip takes: chats and panes always; a tab if it is
    // ours or canTake allows it.
    val accepts = androidx.compose.runtime.remember(window, canTake) {
        { key: String ->
            when {
                // Chat and pane keys pass here without a registry lookup. handleDrop still refuses
                // a pane token that PaneDrag.find can't resolve.
                key.startsWith("chat:") -> true
                key.startsWith("pane:") -> true
                // A token TabDrag.find can't resolve passes this check because null is allowed.
                // handleDrop then returns false for it, so such a drop is refused only at release.
                key.startsWith("tab:") -> TabDrag.find(key.removePrefix("tab:")).let {
                    it == null || it.window == window || canTake(it.tab)
                }
                else -> false
            }
        }
    }

    // Every onHover call recomputes all three hover states together. A null key or offset clears
    // hoverAt and draggingTabId and sets acceptsChat to false, which removes every shift and
    // highlight. The drop lambda returns handleDrop's Boolean.
    val hostModifier = modifier.appDropTarget(
        accepts = accepts,
        onHover = { key, offset ->
            val isTab = key?.startsWith("tab:") == true
            val isPane = key?.startsWith("pane:") == true
            val isChat = key?.startsWith("chat:") == true
            val ownTab = isTab && key != null &&
                TabDrag.find(key.removePrefix("tab:"))?.window == window
            hoverAt = if ((isTab || isPane) && offset != null) {
                // For a tab from this strip, its own centre is skipped, so the slot counts only
                // the other tabs. Example: with centres 50, 150 and 250, dragging the first tab to
                // x=200 gives slot 1, not 2. handleDrop applies the same skip, so the preview and
                // the drop agree. A tab not yet measured has centre Float.MAX_VALUE and never
                // counts as left of the pointer.
                indexAt(tabs, rects, offset, skip = if (ownTab) TabDrag.current?.tab?.id else null)
            } else null
            draggingTabId = if (isChat && offset != null) tabAt(tabs, rects, offset) else null
            acceptsChat = isChat && offset != null && draggingTabId == null
        },
    ) { key, offset -> handleDrop(key, offset, window, tabs, rects, canTake, onChatToTab, onPaneArrived, onTabArrived, onSelect) }

    // The drop target wraps the scrolling tabs and the new-tab button together. A chat dropped
    // over the button therefore still reaches handleDrop, with no tab under it.
    Row(
        hostModifier.semantics {
            // This is the accessibility label for the whole strip; each tab adds its own numbered
            // label below.
            contentDescription = "Вкладки"
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Remembered here, so the scroll position survives recomposition of the tab list.
        val state = rememberScrollState()
        Row(
            modifier = Modifier.sideways(state, drag = false),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // index is both the position used for the reorder offsets and, plus one, the number in
            // each tab's accessibility label.
            tabs.tabs.forEachIndexed { index, tab ->
                val selected = tab.id == tabs.activeTab.id
                // This is true only in the strip that owns the dragged tab and only while
                // something hovers it. A tab carried off the strip therefore returns to full
                // opacity.
                val isDragged = draggingIndex == index
                // How far this tab sits from where the layout put it: a
                // modifier that shifts, not a relayout.
                val displacement = shiftOf(draggingIndex, widths, gapPx, tabs, unknownWidthPx, hoverAt, index)
                // Animated, so the strip eases into the new order rather than
                // snapping.
                val shift = animatedShift(displacement, tabs.tabs.map { it.id })
                // `widthIn` rather than a fixed width: a tab is only as wide as
                // its label needs, within a floor and a ceiling.
                val tabModifier = Modifier
                    .padding(horizontal = 2.dp)
                    .widthIn(min = 96.dp, max = 220.dp)
                    .height(32.dp)
                    // Measure it, so a drop can say where it will land.
                    .onGloballyPositioned { rects[tab.id] = it.boundsInRoot() }
                    // Above the others while it is being carried, so it does not
                    // pass behind a neighbour on its way past.
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer {
                        // onGloballyPositioned sits before this layer in the chain, so the
                        // measured rects keep their layout positions. Hover slots are therefore
                        // computed against the unshifted order, and the shifts don't feed back
                        // into hit-testing.
                        translationX = shift
                        // Half-faded in place while dragged; the other tabs
                        // moving aside mark where it lands.
                        alpha = if (isDragged) 0.5f else 1f
                    }
                    .clip(RoundedCornerShape(10.dp))
                    // Background last, so the layer's alpha draws it ghosted
                    // along with the text rather than leaving it solid behind.
                    .background(
                        when {
                            // The chat-hover tint is checked before selection, so even the active
                            // tab shows the accent while a chat hovers it.
                            draggingTabId == tab.id -> accent.copy(alpha = 0.22f)
                            selected -> panelPart(MaterialTheme.colorScheme.surfaceContainerHighest)
                            else -> Color.Transparent
                        },
                    )
                    // Middle click closes.
                    .onMiddleClick { onClose(tab.id) }
                    // Dragging carries a "tab:" token. A drag that ends with the
                    // tab not taken tears it off outside the app's windows and
                    // selects it inside them. A click still selects it.
                    .appDragSource(
                        payload = { "tab:${TabDrag.start(window, tab) { onTabLeft(tab.id) }.token}" },
                        onEnded = { taken ->
                            val d = TabDrag.current
                            if (d != null && d.tab.id == tab.id && d.window == window &&
                                !d.taken && !taken
                            ) {
                                // Outside the app's own windows: tear it off.
                                // Inside: just select it.
                                if (pointerOutsideAppWindows()) onTornOff(tab) else onSelect(tab.id)
                            }
                            TabDrag.current = null
                        },
                    )
                    .clickable { onSelect(tab.id) }
                    .padding(start = 12.dp, end = 4.dp)
                    .semantics { contentDescription = "Вкладка ${index + 1}"; this.selected = selected }
                // The title gets weight with fill = false. It shrinks and ellipsizes before the
                // count and the close button are squeezed, yet never stretches the tab beyond what
                // its label needs.
                Row(
                    modifier = tabModifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ellipsis at the end: the start of a name is what
                    // identifies a tab.
                    AppText(
                        text = chatTitle(tab.panes.focusedLeaf.chat),
                        modifier = Modifier.weight(1f, fill = false),
                        color = if (selected) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // More chats inside this tab: show how many.
                    val more = tab.panes.leaves.size - 1
                    // This counts the leaves other than the focused one, so a tab holding three
                    // panes shows " +2". tabTitle follows the same rule.
                    if (more > 0) {
                        // The count is a separate text, so the title can ellipsize while the count
                        // stays whole and coloured.
                        AppText(
                            " +$more",
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Keeps the close button from touching the end of the label.
                    Spacer(Modifier.width(4.dp))
                    // 22dp hit box, 14dp X.
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .clickable { onClose(tab.id) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The close button has its own clickable inside the tab's. A tap on the X
                        // goes to that inner handler and calls onClose rather than selecting the
                        // tab.
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = "Закрыть вкладку",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        }
        // New-tab button, pinned outside the scrolling row.
        Box(
            Modifier
                .padding(horizontal = 4.dp)
                .size(30.dp)
                .clip(CircleShape)
                // Lit while a chat is dragged over the strip but not onto a tab.
                .background(if (acceptsChat) accent.copy(alpha = 0.22f) else Color.Transparent)
                .clickable { onNew() },
            contentAlignment = Alignment.Center,
        ) {
            // The button only calls onNew. Its drag-time tint is cosmetic, because chat drops are
            // handled by the strip's drop target.
            Icon(Icons.Outlined.Add, contentDescription = "Новая вкладка", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
        }
    }
}

/** Which slot a drop point names, in the coordinates [appDropTarget] reports. */
private fun indexAt(tabs: ChatTabs, rects: Map<Int, Rect>, offset: Offset, skip: Int? = null): Int =
    dropIndex(tabs.tabs.map { it.id to (rects[it.id]?.center?.x ?: Float.MAX_VALUE) }, offset.x, skip)

/** The tab under a point, if any. */
private fun tabAt(tabs: ChatTabs, rects: Map<Int, Rect>, offset: Offset): Int? =
    tabs.tabs.firstOrNull { rects[it.id]?.contains(offset) == true }?.id

/** How far a tab sits from where the layout put it, for one hover. */
private fun shiftOf(
    draggingIndex: Int?, widths: List<Float>, gapPx: Float, tabs: ChatTabs,
    unknownWidthPx: Float, hoverAt: Int?, index: Int,
): Float {
    // No hover means every tab stays exactly where the layout put it.
    val at = hoverAt ?: return 0f
    // There are two cases. If the dragged tab belongs to this strip, the tabs reorder. Otherwise a
    // foreign tab or a pane is hovering, and a gap of the assumed width opens at slot at.
    return if (draggingIndex != null) {
        // Clamped to a real index. Example: with four tabs, a hover slot of 4 becomes 3, the last
        // place.
        val to = at.coerceIn(0, tabs.tabs.size - 1)
        // The dragged tab gets its offset from Reorder.slot, and every other tab from
        // Reorder.shift. Both are fed the same measured widths and the same clamped target.
        if (index == draggingIndex) Reorder.slot(widths, gapPx, draggingIndex, to)
        else Reorder.shift(widths, gapPx, draggingIndex, to, index)
    } else Reorder.opening(at, unknownWidthPx, gapPx, index)
}

/** A drop, by what kind of thing is being dropped. Returns whether it was
 *  accepted. */
private fun handleDrop(
    key: String, offset: Offset, window: Any, tabs: ChatTabs, rects: Map<Int, Rect>, canTake: (ChatTab) -> Boolean,
    onChatToTab: (Int?, String) -> Unit, onPaneArrived: (String, Int) -> Unit,
    onTabArrived: (ChatTab, Int, Boolean) -> Unit, onSelect: (Int) -> Unit,
): Boolean {
    // A chat: handed over with the tab under the drop point, if any.
    if (key.startsWith("chat:")) {
        // tabAt returns null when the drop lands in a gap or on the new-tab button. The caller
        // decides what a chat dropped with no tab means.
        onChatToTab(tabAt(tabs, rects, offset), key.removePrefix("chat:"))
        // Chat drops are always reported as accepted.
        return true
    }
    // A pane: detach its focused leaf into a brand-new tab here.
    if (key.startsWith("pane:")) {
        // An unknown pane token refuses the drop.
        val drag = PaneDrag.find(key.removePrefix("pane:")) ?: return false
        // No tab is skipped here, because the pane is not among these tabs. Every measured centre
        // to the left of the drop counts.
        onPaneArrived(drag.leaf.chat, indexAt(tabs, rects, offset, skip = null))
        // The drag is taken only after the caller has been told where the pane landed.
        drag.take()
        return true
    }
    // A tab: move it here from whatever window it came from. The goodwill gate
    // runs again at the point it lands, not only where it started.
    if (key.startsWith("tab:")) {
        // An unknown or stale tab token refuses the drop.
        val drag = TabDrag.find(key.removePrefix("tab:")) ?: return false
        // The owning window is identified by equality with the window object this strip was given.
        val sameWindow = drag.window == window
        // canTake is consulted only for tabs from another window; a tab can always move within its
        // own strip.
        if (!sameWindow && !canTake(drag.tab)) return false
        // The slot skips the tab's own centre only in its own window, matching onHover. Example:
        // with centres 50, 150 and 250, a drop at x=200 gives slot 1 for the strip's own first tab
        // but slot 2 for a foreign tab.
        val index = indexAt(tabs, rects, offset, skip = drag.tab.id.takeIf { sameWindow })
        // Dropped back on its own slot: not a move, so it is selected too.
        val movedForReal = !sameWindow || index != tabs.tabs.indexOfFirst { it.id == drag.tab.id }
        // take(window) supplies the tab handed to onTabArrived. It runs even when the tab lands in
        // its old slot, so the caller always receives the arrival with sameWindow and the index.
        onTabArrived(drag.take(window), index, sameWindow)
        // Selection happens after onTabArrived has run, using the id captured in the drag.
        if (!movedForReal) onSelect(drag.tab.id)
        return true
    }
    // Other prefixes are refused; accepts already rejects them before any hover.
    return false
}

/** Index of the slot a drop at [x] occupies: how many tab centres, other than
 *  [skip]'s, lie to its left. */
fun dropIndex(centers: List<Pair<Int, Float>>, x: Float, skip: Int? = null): Int =
    centers.count { (id, center) -> id != skip && center < x }

/**
 * Checks run in a fixed order: the two reserved ids first, then non-chat pages named by
 * TabPages.title, then the session lookup. The fallback is the generic "Чат".
 */
internal fun paneTitle(
    chat: String,
    sessions: Map<String, SessionInfo>,
    settings: JsonObject?,
    myId: String?,
    names: Map<String, String>,
): String {
    // A blank pane reads as its own kind rather than as something waiting to load.
    if (chat == "new") return "Новый чат"
    // Nothing chosen yet: a tab picking its content.
    if (chat == "pick") return "Новая вкладка"
    // A page that is not a chat: named by what it is.
    TabPages.title(chat)?.let { return it }
    // An id with no session shows the generic label, never the raw id.
    val info = sessions[chat] ?: return "Чат"
    // People chats and assistant chats are named by different helpers. A null or blank result from
    // either falls back to the generic label.
    return (if (People.isChat(info)) People.chatName(info, myId, names)
    else Assistants.chatTitle(settings, info))?.takeIf { it.isNotBlank() } ?: "Чат"
}

/** A tab's label: the chat it is open to, first, with a count of the rest when
 *  it holds more than one. */
internal fun tabTitle(tab: ChatTab, chatTitle: (String) -> String): String {
    // A single-pane tab gives 0, so no suffix is added.
    val rest = tab.panes.leaves.size - 1
    // The focused leaf names the tab, not the first leaf.
    val first = chatTitle(tab.panes.focusedLeaf.chat)
    // Example: a focused chat titled "Notes" in a three-pane tab gives "Notes +2", the same text
    // the strip draws as two pieces.
    return if (rest > 0) "$first +$rest" else first
}
