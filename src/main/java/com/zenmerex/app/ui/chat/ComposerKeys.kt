package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult

/** true for a pressed ↑, false for ↓, null for any other key or a release. */
internal fun KeyEvent.verticalArrow(): Boolean? = when {
    type != KeyEventType.KeyDown -> null
    key == Key.DirectionUp -> true
    key == Key.DirectionDown -> false
    else -> null
}

/** Whether [offset] sits on the first line (going [up]) or the last one (going down); with no layout yet, every caret is on the edge. */
internal fun TextLayoutResult?.onEdgeLine(offset: Int, up: Boolean): Boolean {
    if (this == null) return true
    val line = getLineForOffset(offset.coerceIn(0, layoutInput.text.length))
    return if (up) line == 0 else line == lineCount - 1
}
