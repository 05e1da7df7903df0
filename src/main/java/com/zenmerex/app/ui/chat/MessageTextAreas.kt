package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

// The text messages' areas in root coordinates, so a long press on the page can tell whether it
// is over a message's text.
class MessageTextAreas {
    var host: LayoutCoordinates? = null
    private val areas = HashMap<Any, Rect>()

    /**
     * A key holds one area; putting it again replaces the old area, which stays until removed.
     */
    fun put(key: Any, inRoot: Rect) {
        areas[key] = inRoot
    }

    fun remove(key: Any) {
        areas.remove(key)
    }

    fun overText(at: Offset): Boolean {
        // With no host, or a detached one, a press is never counted as over text.
        val c = host ?: return false
        if (!c.isAttached) return false
        // at is local to host, while the areas are in root coordinates.
        val root = c.localToRoot(at)
        return areas.values.any { it.contains(root) }
    }
}
