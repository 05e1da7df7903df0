package com.zenmerex.app.ui.files

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

import kotlin.math.roundToInt

/**
 * Anchors the nearest item at or above a y position and keeps its offset. While the layout is still the
 * one seen at the last [ask], the asked index and top are returned unchanged.
 */
internal class PageAnchor {
    private var asked = 0
    private var before: LazyListLayoutInfo? = null
    private var top = 0f
    private var index = -1

    fun under(list: LazyListState, y: Float): Pair<Int, Float> {
        val layout = list.layoutInfo
        // Same layout object as at the last ask means no new layout has happened yet, so the asked
        // values are returned unchanged.
        if (layout === before) return index to top
        val pick = layout.visibleItemsInfo.lastOrNull { it.offset <= y } ?: layout.visibleItemsInfo.firstOrNull()
            ?: return list.firstVisibleItemIndex to -list.firstVisibleItemScrollOffset.toFloat()
        // If the item sits exactly where ask put it, keep the exact float top: asking -12.4
        // scrolls by 12, and -12.4 is returned.
        return pick.index to if (pick.index == index && pick.offset == -asked) top else pick.offset.toFloat()
    }

    fun ask(list: LazyListState, i: Int, newTop: Float) {
        index = i
        top = newTop
        // Scroll offsets are whole pixels, positive into the item.
        asked = (-newTop).roundToInt()
        before = list.layoutInfo
        list.requestScrollToItem(i, asked)
    }
}
