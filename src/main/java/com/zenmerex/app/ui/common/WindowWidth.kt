package com.zenmerex.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A spectrum of size classes in one horizontal size — not a platform.
 *
 * Each class starts at [from]; the thresholds follow the Material 3 breakpoints. Two
 * panes begin at [Expanded] and a sheet may become a dialog from [Medium] on.
 *
 * The enum's declaration order is the order of the widths, so classes compare directly.
 */
enum class WindowWidth(val from: Dp) {
    Compact(0.dp),
    Medium(600.dp),
    Expanded(840.dp),
    Wide(1200.dp);

    companion object {
        /**
         * Entries ascend, so the last one reached wins: 700 dp gives Medium. A negative width
         * matches nothing and throws.
         */
        fun of(width: Dp): WindowWidth = entries.last { width >= it.from }
    }
}
