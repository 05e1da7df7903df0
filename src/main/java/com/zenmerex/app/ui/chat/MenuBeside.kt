package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

internal object MenuBeside {

    data class Slice(val top: Float, val height: Float) // a section of a message too tall to show whole

    data class Plan(
        val slice: Slice?, // the section the menu stands beside; null when the whole message fits
        val reveal: Rect?, // what the page should scroll into view before the menu opens
    )

    // The menu wants at least menu + margin next to what it covers; when it already has that,
    // nothing moves.
    fun plan(
        top: Float,
        height: Float,
        pressY: Float,
        menu: Float,
        window: Float,
        margin: Float,
        chrome: Float,
        minSlice: Float,
    ): Plan {
        val bottom = top + height
        // Keep both the top and bottom edges out from under the toolbars, when both fit.
        val visibleTop = chrome / 2f
        val visibleBottom = window - chrome / 2f
        /**
         * The menu fits beside the message when there is room for it below the bottom edge or
         * above the top edge, each keeping the margin to the window edge.
         */
        val menuFits = (bottom + menu <= window - margin) || (top - menu >= margin)
        if (top >= visibleTop && bottom <= visibleBottom && menuFits) return Plan(null, null)

        /**
         * The section is what the window leaves after margins, toolbars and menu, but never less
         * than minSlice. For example, window 800, margin 16, chrome 100 and menu 200 give 468.
         */
        val sliceHeight = max(minSlice, window - 2 * margin - chrome - menu)
        /**
         * pressY and the section's top are measured from the message's top. The clamp keeps the
         * section inside the message.
         */
        val slice =
            if (height <= sliceHeight) {
                null // the whole message fits beside the menu
            } else {
                // Center a screen's section on the press, so it is under the fingertip.
                Slice((pressY - sliceHeight / 2f).coerceIn(0f, height - sliceHeight), sliceHeight)
            }
        val sliceTop = slice?.top ?: 0f
        val sliceBottom = (slice?.height ?: height) + sliceTop
        /**
         * center is in window coordinates, while sliceTop and sliceBottom are relative to the
         * message.
         */
        val center = top + (sliceTop + sliceBottom) / 2f
        val reveal =
            if (center > window / 2f) {
                Rect(0f, sliceTop - (menu + margin), 1f, sliceBottom)
            } else {
                Rect(0f, sliceTop, 1f, sliceBottom + (menu + margin))
            }
        return Plan(slice, reveal)
    }

    // A sizing hint only: an action with a hint line under its label runs taller.
    fun estimate(reactions: ReactionPick?, items: List<MessageAction>, selectText: Boolean): Dp {
        var h = Dp(0f)
        h += if (reactions == null) {
            Dp(0f)
        } else {
            // With both extra rows, the reactions take 57 + 36 + 36 = 129dp.
            57.dp + // emoji row
                (if (reactions.readers != null) 36.dp else 0.dp) + // readers row
                (if (reactions.reactors?.list.isNullOrEmpty()) 0.dp else 36.dp) // who-reacted row
        }
        // A hint line adds 16dp to an action.
        for (item in items) h += if (item.hint != null) 64.dp else 48.dp
        if (selectText) h += 48.dp
        return h
    }
}
