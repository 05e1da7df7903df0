/*
 * Computes the popup's offset in pixels from the anchor bounds and the popup's measured size.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Places the popup above the anchor, kept inside the window horizontally and not above its top
private class EmojiFieldPopupPositionProvider(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Clamping to the right edge before zero means a popup wider than the window starts at 0;
        // e.g. window 1080, popup 400, anchor left 900 gives 680.
        val x = anchorBounds.left
            .coerceAtMost(windowSize.width - popupContentSize.width)
            .coerceAtLeast(0)
        // Gap is in pixels; e.g. anchor top 500, popup 300, gap 16 gives 184, and negative results
        // become 0.
        val y = (anchorBounds.top - popupContentSize.height - gap)
            .coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
