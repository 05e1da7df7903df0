package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

/**
 * Because the comparison is trimmed, spaces being typed survive: local "a " against external "a"
 * keeps the local value and its caret.
 */
@Composable
internal fun TableCell(
    text: String,
    header: Boolean,
    width: Dp,
    align: CellAlign,
    selectOnStart: Boolean,
    caretToStart: Boolean,
    modifier: Modifier,
    onFocus: () -> Unit,
    onCaretPlaced: () -> Unit,
    onChange: (String) -> Unit,
    onPasteCells: (List<List<String>>) -> Unit,
    onArrow: (Boolean) -> Boolean,
    onKey: (KeyEvent) -> Boolean,
) {
    val focus = LocalFocusManager.current
    // Seed with the whole text selected, or with the caret at the end.
    val localState = remember {
        // Remembered without keys, so later changes to selectOnStart do not reseed the selection.
        mutableStateOf(
            TextFieldValue(
                text,
                if (selectOnStart) {
                    TextRange(
                        0,
                        text.length
                    )
                } else {
                    TextRange(text.length)
                },
            )
        )
    }
    // Keep the local value while its trimmed text matches the external string;
    // otherwise show the external string with the caret at its end.
    var local by localState
    val shown = if (local.text.trim() == text) local else TextFieldValue(text, TextRange(text.length))
    val focusedState = remember { mutableStateOf(false) }
    // Holds the cell's latest text layout.
    val layoutRef = remember {
        // A plain array rather than state, so storing a new layout does not recompose the cell.
        arrayOfNulls<TextLayoutResult>(1)
    }
    // When asked, place the caret at the start of the text rather than the end.
    LaunchedEffect(caretToStart) {
        if (caretToStart) {
            // Built from shown, so a stale local edit gives way to the external text.
            local = TextFieldValue(shown.text, TextRange(0))
            // The effect reruns only when caretToStart changes; reporting back lets the caller
            // clear the flag so a later request fires again.
            onCaretPlaced()
        }
    }
    // Formatting toolbar host; bar actions are ignored in table cells.
    val bar = remember { FormattingToolbar() }
    val applyAction = remember<((Nothing) -> Any?) -> Unit> { { } }
    FormattingHost(bar, enabled = false, formatting = false, onFormat = applyAction) {
        TableCellBody(
            header,
            align,
            focus,
            modifier,
            width,
            onFocus,
            onKey,
            shown,
            layoutRef,
            onArrow,
            onPasteCells,
            text,
            onChange,
            focusedState,
            localState,
        )
    }
}
