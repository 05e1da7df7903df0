package com.zenmerex.app.ui.folders

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Wraps the selection in [open] and [close] and keeps the wrapped text selected. With nothing
 * selected, [placeholder] is wrapped and selected, so typing replaces it.
 */
internal fun wrapSelection(value: TextFieldValue, open: String, close: String, placeholder: String): TextFieldValue {
    val start = value.selection.min
    val end = value.selection.max
    val inner = if (start == end) placeholder else value.text.substring(start, end)
    val text = value.text.substring(0, start) + open + inner + close + value.text.substring(end)
    return TextFieldValue(text, TextRange(start + open.length, start + open.length + inner.length))
}
