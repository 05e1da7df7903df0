package com.zenmerex.app.ui.term

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Effect for [TerminalScreenView]: scrolls to the last line while follow is true.
 */
internal class ScrollToLatest(
    private val count: Int,
    private val list: LazyListState,
    private val follow: MutableState<Boolean>,
) {
    /**
     * The count check keeps the index from being -1 on an empty list.
     */
    suspend fun run() { if (follow.value && count > 0) list.requestScrollToItem(count - 1) }
}
