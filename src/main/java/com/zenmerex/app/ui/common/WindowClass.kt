package com.zenmerex.app.ui.common

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How much room the window has — the facts, not the plans.
 *
 * Width is the size class; see `WindowWidth`. Height decides only whether the window
 * counts as low.
 */
@Immutable
data class WindowClass(val width: WindowWidth, val low: Boolean = false) {

    /** Two panes fit side by side. */
    val panes: Boolean get() = width >= WindowWidth.Expanded && !low

    /** Sheets may show as dialogs once the window is at least medium wide and not low. */
    val sheetsAsDialogs: Boolean get() = width >= WindowWidth.Medium && !low

    /**
     * Strictly below this height counts as low, so a window exactly 480 dp high is not low.
     */
    companion object {
        val LOW_HEIGHT: Dp = 480.dp

        /**
         * A 900 by 400 dp window is Expanded but low, so it gets neither two panes nor dialogs.
         */
        fun of(width: Dp, height: Dp): WindowClass =
            WindowClass(WindowWidth.of(width), height < LOW_HEIGHT)
    }
}
