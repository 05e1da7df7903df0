package com.zenmerex.app.ui.chat

/**
 * The scroll values observed together: whether the list is scrolling, whether it is near the
 * bottom, its offset, the viewport and a generation counter — bundled so one value is returned
 * instead of five separate states.
 */
internal data class ScrollObservation(
    val scrolling: Boolean,
    val nearBottom: Boolean,
    val offset: Int,
    val layout: ChatViewport,
    val generation: Int
)
