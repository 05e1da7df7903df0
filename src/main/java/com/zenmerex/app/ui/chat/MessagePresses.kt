package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange

// The latest press that was taken, by pointer id and time, so the same press can be recognised later.
internal object MessagePresses {
    private var id: PointerId? = null
    private var at = -1L

    fun took(c: PointerInputChange) {
        id = c.id
        at = c.uptimeMillis
    }

    /**
     * A match needs both the same pointer id and the same uptime, so a later press that reuses the
     * id does not match. Nothing matches before the first took.
     */
    fun inside(c: PointerInputChange) = c.id == id && c.uptimeMillis == at
}
