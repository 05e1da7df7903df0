/*
 * Jumps the grid to the given item index without animation, suspending until done.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun emojiPanelScrollToItem(grid: LazyGridState, index: Int) {
    grid.scrollToItem(index)
}
