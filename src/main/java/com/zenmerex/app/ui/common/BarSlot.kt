package com.zenmerex.app.ui.common

/**
 * Where a bar fragment lands in the chat screen.
 */
enum class BarSlot {
    /** Topmost overlay, above [Top]. */
    Head,

    /** Floating above the bar. */
    Top,

    /** The bar sheet itself. */
    Bottom,

    /** The main content. */
    Content,
}
