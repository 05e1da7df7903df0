package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import kotlin.math.abs

internal class ChatSharedMediaPanelEffect(
    private val rows: List<SharedMediaEntry>?,
    private val fillFor: MutableState<SharedMediaTab?>,
    private val list: LazyListState,
    private val density: Density,
    private val tab: SharedMediaTab,
    private val under: Dp,
    private val fill: MutableState<Dp>,
) {
    suspend operator fun invoke() {
            // Clearing the owner first makes the next computed fill apply unconditionally, so a
            // value left from another tab is never kept. With no rows, no fill is computed.
            fillFor.value = null
            if (rows == null) return
            // Measured height of each content item below the controls, by item key,
            // kept across layout passes.
            val measured = HashMap<Any, Int>()
            // Only visible items are reported each pass, so heights of items scrolled away stay in
            // the map and add up toward the total.
            snapshotFlow { list.layoutInfo }.collect { info ->
                val items = info.visibleItemsInfo
                val controls = items.firstOrNull { it.key == "shared-controls" }
                    ?: return@collect
                // Content items lie strictly between the controls item and the last list item,
                // which is never counted.
                items
                    .filter { it.index >= controls.index + 1 && it.index < info.totalItemsCount - 1 }
                    .forEach { measured[it.key] = it.size }
                // The viewport's usable height: its extent less the after-content
                // padding and the space reserved below.
                val usableBottom =
                    info.viewportEndOffset - info.viewportStartOffset - info.afterContentPadding -
                        with(density) { under.roundToPx() }
                val measuredContent = measured.values.sum()
                val desired = if (measuredContent >= usableBottom) {
                    0.dp // content fills the viewport: no fill needed
                } else {
                    // Expected count is the number of items between controls and the last item:
                    // total 10, controls at 2 gives 6 (indices 3 to 8).
                    val allMeasured = measured.size >= info.totalItemsCount - 1 - controls.index - 1
                    if (allMeasured) {
                        with(density) { (usableBottom - measuredContent).toDp() }
                    } else {
                        return@collect // not all content items measured yet: keep the value
                    }
                }
                // Only update when the tab changed or the fill moved by more than 1dp.
                if (fillFor.value != tab ||
                    abs((desired - fill.value).value) > 1f
                ) {
                    fill.value = desired
                    fillFor.value = tab
                }
            }
        }
}
